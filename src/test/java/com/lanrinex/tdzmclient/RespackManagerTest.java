/*
 * Tests RespackManager.installReadOnlyDisk under Robolectric by pointing the package path at a zip
 * written in a temporary folder, so each test controls what the packed disk holds. Term records
 * which InitTerm callback fired and lets the test wait for it. install() compares the latest alert
 * before and after the call to tell whether extraction ran, because only extraction shows a
 * progress dialog. The tests cover skipped targets, first extraction with its CRC file, reuse
 * versus re-extraction, the missing-disk Error, a failed write and the localized texts.
 */
package com.lanrinex.tdzmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;

import com.lanrinex.sg2d.android.SG2DAppIniter.InitTerm;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * installReadOnlyDisk with a context whose installed package is a zip that the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class RespackManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File mPackage;
    private RespackManager mManager;

    /** Records how installReadOnlyDisk ended. */
    private static class Term implements InitTerm {
        /**
         * One count, so whichever callback comes first releases await().
         */
        final CountDownLatch ended = new CountDownLatch(1);
        /**
         * volatile because the callbacks may run on a different thread from the test.
         */
        volatile String result;

        @Override
        public void complete() {
            result = "complete";
            ended.countDown();
        }

        @Override
        public void reportError(String name, String message) {
            result = name + ": " + message;
            ended.countDown();
        }

        String await() throws InterruptedException {
            // Bounds the wait at 10 seconds, so a callback that never fires fails the test instead
            // of hanging it.
            assertTrue(ended.await(10, TimeUnit.SECONDS));
            return result;
        }
    }

    @Before
    public void setUp() {
        mPackage = new File(tmp.getRoot(), "base.apk");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only getPackageResourcePath is overridden, so RespackManager reads the test's zip as the
        // installed package and takes everything else from the real activity.
        mManager = new RespackManager(new ContextWrapper(activity) {
            @Override
            public String getPackageResourcePath() {
                return mPackage.getPath();
            }
        });
    }

    private void pack(String entry, String disk) throws IOException {
        // Each call rewrites base.apk from scratch with a single entry, so a later pack replaces
        // the earlier disk.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mPackage))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(disk.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Installs to target and waits for its end; true when it extracted, under a new progress dialog. */
    private boolean install(String target, String expected) throws InterruptedException {
        // Compared by identity afterwards: a new latest dialog means the manager showed its
        // progress dialog, so extraction ran.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Term term = new Term();
        mManager.installReadOnlyDisk(target, term);
        assertEquals(expected, term.await());
        return ShadowAlertDialog.getLatestAlertDialog() != before;
    }

    @Test
    public void anEmptyTargetOrOneStartingWithDotCompletesAtOnce() throws Exception {
        pack("assets/common.sfd", "disk");
        // An empty target and one starting with '.' both end in complete without extracting.
        assertFalse(install("", "complete"));
        assertFalse(install("./assets/common.sfd", "complete"));
        // Only base.apk is in the temporary root, so nothing was written for either target.
        assertEquals(1, tmp.getRoot().list().length);
    }

    @Test
    public void aPackedDiskIsExtractedUnderProgressWithItsCrcSaved() throws Exception {
        pack("assets/common.sfd", "disk v1");
        File target = new File(tmp.getRoot(), "data/common.sfd");
        // en_AS selects the English progress texts checked below.
        mManager.setGidType(MainActivity.GidType.en_AS);
        // The data folder does not exist yet, so passing also shows that the target's missing
        // parent folders get created.
        assertTrue(install(target.getPath(), "complete"));

        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Initialize", shadowOf(progress).getTitle());
        assertEquals("Releasing resources, please wait", shadowOf(progress).getMessage());
        assertEquals("disk v1", read(target));
        CRC32 crc = new CRC32();
        crc.update("disk v1".getBytes(StandardCharsets.UTF_8));
        // The CRC is stored next to the disk as one big-endian int, which equals the long CRC32
        // value cast to int.
        try (DataInputStream in = new DataInputStream(new FileInputStream(target.getPath() + ".crc"))) {
            assertEquals((int) crc.getValue(), in.readInt());
        }
    }

    @Test
    public void anUpToDateCopyIsKeptAndAChangedOrHalfWrittenOneExtractedAgain() throws Exception {
        pack("assets/common.sfd", "disk v1");
        File target = new File(tmp.getRoot(), "common.sfd");
        assertTrue(install(target.getPath(), "complete"));
        // Same packed disk and an intact copy: the second install reuses the file and shows no
        // dialog.
        assertFalse(install(target.getPath(), "complete"));

        pack("assets/common.sfd", "disk v2");
        // "disk v2" has the same length as "disk v1", so the re-extraction is triggered by the
        // changed content, not by the size.
        assertTrue(install(target.getPath(), "complete"));
        assertEquals("disk v2", read(target));

        try (RandomAccessFile half = new RandomAccessFile(target, "rw")) {
            // Truncating to 3 bytes leaves the saved CRC file untouched, yet the copy is extracted
            // again, so the check looks at the file on disk and not only at the saved value.
            half.setLength(3);
        }
        assertTrue(install(target.getPath(), "complete"));
        assertEquals("disk v2", read(target));
    }

    @Test
    public void withNoPackedDiskAnExistingTargetIsUsedAndAMissingOneIsAnError() throws Exception {
        // The zip holds only some other entry, so there is no packed disk to compare against.
        pack("assets/other.dat", "other");
        File target = tmp.newFile("common.sfd");
        // An existing target file, even an empty one, is then used as it is, with complete.
        assertFalse(install(target.getPath(), "complete"));

        try {
            // With neither a packed disk nor a target file, installReadOnlyDisk throws an Error on
            // the calling thread instead of calling the InitTerm.
            mManager.installReadOnlyDisk(new File(tmp.getRoot(), "missing.sfd").getPath(), new Term());
            fail("a missing disk must be an Error");
        } catch (Error expected) {
            assertTrue(expected.getMessage().contains("只读资源包"));
        }
    }

    @Test
    public void aFailedExtractionIsReported() throws Exception {
        pack("assets/common.sfd", "disk v1");
        // A folder in the target's place makes writing the disk fail after the progress dialog has
        // appeared, and the failure comes back through reportError under the name InstallRes.
        File folder = tmp.newFolder("common.sfd");
        assertTrue(install(folder.getPath(), "InstallRes: 资源包安装失败！！！"));
    }

    @Test
    public void textsFollowTheLanguageAndFallBackToSimplifiedChinese() {
        mManager.setGidType(MainActivity.GidType.ko_KR);
        assertEquals("초기화", mManager.getTitleText());
        assertEquals("자원이 해제되고, 잠시 기다려주십시오", mManager.getMessageText());
        // A null language uses the simplified Chinese texts.
        mManager.setGidType(null);
        assertEquals("初始化", mManager.getTitleText());
        assertEquals("正在释放资源，请稍候", mManager.getMessageText());
    }
}
