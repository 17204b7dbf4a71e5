/*
 * STAND-IN for the Android device that hosts the app: starts it under Robolectric from its launcher
 * activity, SplashActivity, and does the host's part only. It answers the dialogs and the
 * permission request as a user would, lets the splash time pass, starts the MainActivity that the
 * splash asked for, lets it run against the stand-in version server, then plays the game's side
 * (login, recharge, logout), printing what the screen shows at each step.
 * Run it with: mvn test -Dtest=AppStart
 */
package com.lanrinex.tdzmclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.lanrinex.tdzmclient.sp.core.ServiceProvider;
import com.lanrinex.tdzmclient.update.VersionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private Dialog mShown;

    @Test
    public void start() throws Exception {
        // A device with storage has its SD card mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File release = Files.createTempDirectory("release").toFile();
        Files.write(new File(release, "release.properties").toPath(),
                "package=com.lanrinex.tdzmclient.mmy\nversion=1.1\nreleaseDate=2026-12-16\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(release, "tiny.apk").toPath(), "tiny package 1.1".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(release, "full.apk").toPath(), "full package 1.1".getBytes(StandardCharsets.UTF_8));
        VersionServer server = new VersionServer(release);
        System.out.println("the version server offers 1.1 at " + System.getProperty("version.check.url"));

        System.out.println("== launch SplashActivity");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        click(AlertDialog.BUTTON_POSITIVE);

        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        System.out.println("asks permissions " + String.join(", ", request.requestedPermissions) + " with code " + request.requestCode);
        shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        System.out.println("user grants them");
        // On a device the system calls this once the user has answered; here the host calls it
        // itself, with the request's own code.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        System.out.println("screen: SplashActivity, layout jm_activity_splash");
        // idleFor moves the main looper's clock on by 1500 ms and runs whatever falls due, rather
        // than waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("after 1500 ms the splash starts " + next.getComponent().getClassName() + ", finishing: " + splash.isFinishing());

        System.out.println("== MainActivity");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("screen: MainActivity, language " + main.m_GidType + ", channel " + main.m_ServiceProvider.getSPID());
        // The update check runs on its own thread; each pass runs what it has posted to the main
        // looper so far and prints any new dialog.
        while (main.mVersionUpdate.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            print();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        print();
        Intent install = shadowOf(main).getNextStartedActivity();
        System.out.println("install asked: " + install.getAction() + " " + install.getData() + " " + install.getType());
        server.stop();

        System.out.println("== the game's side");
        gameSends(main, ServiceProvider.CM_LOGIN, "");
        gameSends(main, ServiceProvider.CM_RECHARGE, "101/6/Gold/Hero/1/S1/acc");
        click(AlertDialog.BUTTON_POSITIVE);
        gameSends(main, ServiceProvider.CM_LOGOUT, "");
    }

    private void gameSends(MainActivity main, int code, String data) {
        System.out.println("game sends: " + code + " \"" + data + "\"");
        main.m_ServiceProvider.handleGameMessage(code, data);
        shadowOf(Looper.getMainLooper()).idle();
        print();
    }

    /**
     * Prints the dialog on the screen, if it is new.
     */
    private void print() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || dialog == mShown) {
            return;
        }
        mShown = dialog;
        AlertDialog alert = (AlertDialog) dialog;
        System.out.println("dialog: [" + shadowOf(alert).getTitle() + "] " + shadowOf(alert).getMessage());
        if (dialog instanceof ProgressDialog) {
            ProgressDialog progress = (ProgressDialog) dialog;
            System.out.println("  progress: " + progress.getProgress() + " of " + progress.getMax() + " bytes, showing: " + dialog.isShowing());
        }
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            if (alert.getButton(which) != null && alert.getButton(which).getVisibility() == android.view.View.VISIBLE) {
                System.out.println("  button: " + alert.getButton(which).getText());
            }
        }
    }

    private void click(int which) {
        print();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("user presses " + alert.getButton(which).getText());
        alert.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
