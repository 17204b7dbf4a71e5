/*
 * Runs the self-update end to end. Each test writes a release description and package files into a
 * temporary folder that VersionServer serves, then starts MainActivity and waits until the update
 * thread ends. External storage is first marked as mounted, because downloads go to its root as
 * package_version.apk. The tests check that a newer version downloads the tiny package and
 * launches the installer through a content URI, that the same version downloads nothing, that a
 * release for another package shows the server's message, and that server or download errors
 * install nothing.
 */
package com.lanrinex.tdzmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.lanrinex.tdzmclient.update.VersionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The self-update as MainActivity starts it, against the stand-in version server. The app is
 * com.lanrinex.tdzmclient.mmy at version 1.0.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {
    @Rule
    public TemporaryFolder release = new TemporaryFolder();
    private VersionServer server;

    @Before
    public void startServer() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new server for each test over the temporary folder; stopServer runs after every test,
        // failed ones included.
        server = new VersionServer(release.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void write(String name, String text) throws IOException {
        Files.write(new File(release.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void publish(String packageName, String version) throws IOException {
        // release.properties gives the package, version and release date that the server
        // describes.
        write("release.properties", "package=" + packageName + "\nversion=" + version + "\nreleaseDate=2026-12-01\n");
    }

    /** Starts MainActivity and lets its update thread run to its end. */
    private static MainActivity runUpdate() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The update runs on its own thread and posts UI work; looping idle() with a short sleep
        // lets those posts run while the test waits for the thread to end.
        while (main.mVersionUpdate.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs whatever the thread posted just before it ended, such as the
        // completion handler.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static File downloaded(String version) {
        return new File(Environment.getExternalStorageDirectory(), "com.lanrinex.tdzmclient.mmy_" + version + ".apk");
    }

    @Test
    public void aNewerVersionIsDownloadedAndInstalledThroughTheFileProvider() throws Exception {
        publish("com.lanrinex.tdzmclient.mmy", "1.1");
        // Both a tiny and a full package are published, and the assert below expects the tiny one
        // to be the download.
        write("tiny.apk", "tiny package 1.1");
        write("full.apk", "full package 1.1");
        MainActivity main = runUpdate();

        assertEquals("tiny package 1.1", new String(Files.readAllBytes(downloaded("1.1").toPath()), StandardCharsets.UTF_8));
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI under the app's FileProvider authority with read
        // permission granted, not a file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.lanrinex.tdzmclient.mmy.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void theSameVersionDownloadsNothing() throws Exception {
        // Version 1.0 equals the installed version, so no download starts, no file appears and no
        // dialog shows.
        publish("com.lanrinex.tdzmclient.mmy", "1.0");
        write("tiny.apk", "tiny package 1.0");
        MainActivity main = runUpdate();

        assertFalse(downloaded("1.0").exists());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void versionZeroShowsTheServersMessageInTheLanguage() throws Exception {
        // The release is for another package, so the check for this app returns version 0 with the
        // server's message, shown with the default zh_CN title and close button.
        publish("another.game", "2.0");
        MainActivity main = runUpdate();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("游戏更新", shadowOf(dialog).getTitle());
        assertEquals("No release of com.lanrinex.tdzmclient.mmy on this server.", shadowOf(dialog).getMessage());
        assertEquals("关闭", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aServerErrorOrAFailedDownloadInstallsNothing() throws Exception {
        // No release data: the server answers 500.
        assertNull(shadowOf(runUpdate()).getNextStartedActivity());
        // The failed check leaves no downloaded file behind.
        assertFalse(downloaded("1.1").exists());

        // A release whose package file is missing: the download gets a 404.
        publish("com.lanrinex.tdzmclient.mmy", "1.1");
        assertNull(shadowOf(runUpdate()).getNextStartedActivity());
        // A failed download starts no installer and leaves no alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
