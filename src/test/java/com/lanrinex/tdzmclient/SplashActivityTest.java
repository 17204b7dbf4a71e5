/*
 * Tests SplashActivity's start-up under Robolectric: the privacy dialog on first launch, the
 * stored agreement flag, the permission request with code 666, and where each permission result
 * leads. launchAgreed sets the flag first so the dialog is skipped. press() clicks a button on the
 * latest alert and idles the main looper, so the work that click posts runs before the asserts. A
 * full grant opens MainActivity after a delay, a denial that can be asked again explains and asks
 * again, a permanent denial offers the settings screen or quitting, and unrelated results are
 * ignored.
 */
package com.lanrinex.tdzmclient;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.lanrinex.tdzmclient.mmy.R;
import com.lanrinex.tdzmclient.sp.CacheUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The three permissions in the order SplashActivity requests them; the tests pass results in
     * the same order.
     */
    private static final String[] PERMISSIONS = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, READ_PHONE_STATE};

    private static SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** A launch after the user has agreed to the privacy policy, with the permission request's own screen dropped. */
    private static SplashActivity launchAgreed() {
        // The flag is read from the application's preferences, so it has to be written before
        // launch for the dialog to be skipped.
        CacheUtil.setShowPrivacyFlag(RuntimeEnvironment.getApplication());
        SplashActivity splash = launch();
        // Later getNextStartedActivity asserts then see only what SplashActivity itself starts.
        shadowOf(splash).clearNextStartedActivities();
        return splash;
    }

    private static AlertDialog press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling runs the work the click handler posted, so the dialogs and permission requests it
        // triggers exist when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void firstLaunchShowsPrivacyAndAgreeingKeepsTheFlagAndAsksPermissions() {
        SplashActivity splash = launch();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("https://privacy.example/tdzmclient.html"));
        // No permission is requested while the privacy dialog is open; the request waits for
        // agreement.
        assertNull(shadowOf(splash).getLastRequestedPermission());

        press(AlertDialog.BUTTON_POSITIVE);
        // Agreeing stores the flag, so the next launch skips the dialog.
        assertTrue(CacheUtil.getShowPrivacyFlag(splash));
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(666, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
    }

    @Test
    public void disagreeingClosesTheApp() {
        SplashActivity splash = launch();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        // Disagreeing leaves the flag unset, so the next launch shows the dialog again.
        assertFalse(CacheUtil.getShowPrivacyFlag(splash));
    }

    @Test
    public void laterLaunchSkipsThePrivacyDialog() {
        SplashActivity splash = launchAgreed();
        // No dialog at all; the permission request is made straight away.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(666, shadowOf(splash).getLastRequestedPermission().requestCode);
    }

    @Test
    public void allGrantedOpensMainActivityAfter1500ms() {
        SplashActivity splash = launchAgreed();
        splash.onRequestPermissionsResult(666, PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        // At 1499 ms nothing has started yet; the last 1 ms reaches the 1500 ms delay, when
        // MainActivity starts and the splash finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aDenialThatCanBeAskedAgainExplainsAndAsksAgain() {
        SplashActivity splash = launchAgreed();
        for (String permission : PERMISSIONS) {
            // With a rationale allowed for every permission, a denial counts as one that can be
            // asked again.
            shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        // A single denied entry among grants is enough to leave the all-granted path.
        splash.onRequestPermissionsResult(666, PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED});

        // The explanation dialog has only an OK button, and pressing it makes a new request for
        // the same permissions with the same code.
        AlertDialog dialog = press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(splash.getString(R.string.jm_per_required_title2), shadowOf(dialog).getTitle());
        assertEquals(splash.getString(R.string.jm_per_required_msg2), shadowOf(dialog).getMessage());
        assertEquals(splash.getString(R.string.jm_per_required_ok_btn_str), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The negative button is gone, as it is when no cancel text is given.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        PermissionsRequest again = shadowOf(splash).getLastRequestedPermission();
        // assertNotSame shows that a second request was made, rather than the first one being read
        // again.
        assertNotSame(first, again);
        assertEquals(666, again.requestCode);
        assertArrayEquals(PERMISSIONS, again.requestedPermissions);
    }

    @Test
    public void aDenialThatCannotBeAskedAgainOffersSettingsOrQuit() {
        // One permission without a rationale is enough for the settings-or-quit dialog.
        SplashActivity splash = launchAgreed();
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        splash.onRequestPermissionsResult(666, PERMISSIONS, new int[]{PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED});

        AlertDialog dialog = press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(splash.getString(R.string.jm_per_required_title3), shadowOf(dialog).getTitle());
        assertEquals(splash.getString(R.string.jm_per_required_msg3), shadowOf(dialog).getMessage());
        assertEquals(splash.getString(R.string.jm_per_required_setting_btn_str), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(splash.getString(R.string.jm_per_required_quit_btn_str), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The settings button opens this app's details screen, addressed by a package: URI of the
        // app id, and finishes the splash.
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.lanrinex.tdzmclient.mmy", settings.getDataString());
        assertTrue(splash.isFinishing());

        // A fresh launch tests the quit button, which finishes without starting anything.
        SplashActivity quitting = launchAgreed();
        quitting.onRequestPermissionsResult(666, PERMISSIONS, new int[]{PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED});
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(quitting).getNextStartedActivity());
        assertTrue(quitting.isFinishing());
    }

    @Test
    public void otherRequestCodesAndEmptyResultsChangeNothing() {
        SplashActivity splash = launchAgreed();
        // Code 1 is not the splash's request code, so its grants are ignored.
        splash.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        // An empty result for code 666 counts as neither a grant nor a denial.
        splash.onRequestPermissionsResult(666, new String[0], new int[0]);
        // Two seconds is past the 1500 ms start delay, so any scheduled start would have happened
        // by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }
}
