/*
 * Boots the game's Java side in a fixed order. onCreate installs the read-only disk through
 * RespackManager, and its completion callback moves to the UI thread to call startGame. startGame
 * then sets up the channel provider with the manifest's channel meta-data and starts
 * VersionUpdate. The activity also listens to VersionUpdate: it always accepts a newer version,
 * mirrors the download in a horizontal progress dialog and hands the finished file to the
 * installer.
 */
package com.lanrinex.tdzmclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanrinex.sg2d.android.SG2DAppIniter.InitTerm;
import com.lanrinex.tdzmclient.sp.ManifestUtil;
import com.lanrinex.tdzmclient.sp.core.SPConfig;
import com.lanrinex.tdzmclient.sp.core.ServiceProvider;
import com.lanrinex.tdzmclient.update.VersionUpdate;
import com.lanrinex.tdzmclient.update.VersionUpdateListener;

/**
 * Starts the game's Java side: installs the read-only resource disk, then initializes the channel
 * provider and starts the self-update. The game itself is drawn by the SG2D engine, which is not
 * part of this project.
 */
public class MainActivity extends Activity implements VersionUpdateListener {
    /**
     * Text language. CM_INIT_GID_TYPE picks one by its index, so the order is fixed.
     */
    public enum GidType {
        zh_CN, zh_TW, zh_HK, ko_KR, vn_VN, en_AS
    }

    /**
     * Assigned in onCreate to the newest instance, and null until the first onCreate runs.
     */
    public static MainActivity singleton;
    /**
     * Passed to RespackManager before the disk install and to VersionUpdate before it starts, so
     * their texts follow this language; the game can change it through CM_INIT_GID_TYPE.
     */
    public GidType m_GidType = GidType.zh_CN;
    /**
     * The channel provider that the game's messages are handed to.
     */
    public ServiceProvider m_ServiceProvider;
    /**
     * Left package-private; set only in startGame, so it is null while the disk is still
     * installing. Tests poll isAlive() on it to wait for the update to end.
     */
    VersionUpdate mVersionUpdate;
    /**
     * Created in onDownloadStart. The progress and complete callbacks use it without a null check,
     * so they rely on onDownloadStart having come first.
     */
    private ProgressDialog mDownloadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        singleton = this;

        // final because the anonymous callback captures it and passes the same instance on to
        // startGame and VersionUpdate.
        final RespackManager respackManager = new RespackManager(this);
        respackManager.setGidType(m_GidType);
        // Both outcomes are posted to the UI thread, because startGame and the error alert create
        // views.
        respackManager.installReadOnlyDisk(respackManager.getReadOnlyDiskInstallLocation(), new InitTerm() {
            @Override
            public void complete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startGame(respackManager);
                    }
                });
            }

            @Override
            public void reportError(final String name, final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed install is fatal: the one-button alert shows the reported name
                        // and message, and OK finishes the activity, so the game never starts.
                        AlertHandler.showAlertDialog(MainActivity.this, name, message, "OK", null, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }, null);
                    }
                });
            }
        });
    }

    private void startGame(RespackManager respackManager) {
        // The provider is initialized before the update starts. Its channel comes from the
        // manifest meta-data key, or is an empty string when the key is absent.
        m_ServiceProvider = SPConfig.getServiceProviderInstance();
        m_ServiceProvider.initialize(ManifestUtil.getString(this, "hs_sp_channel", ""), this);

        // Receives the same RespackManager that installed the disk; this activity serves as both
        // the context and the listener.
        mVersionUpdate = new VersionUpdate(this, respackManager, this);
        mVersionUpdate.setGidType(m_GidType);
        mVersionUpdate.start();
    }

    @Override
    public boolean onFoundNewVersion(String version, String releaseDate) {
        return true;
    }

    @Override
    public void onDownloadStart(final String url, final long totalSize) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadDialog = new ProgressDialog(MainActivity.this);
                mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mDownloadDialog.setCancelable(false);
                mDownloadDialog.setMessage(url);
                mDownloadDialog.setMax((int) totalSize);
                mDownloadDialog.show();
            }
        });
    }

    @Override
    public void onDownloadProgress(String url, final long downloadSize, long totalSize) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The downloaded byte count becomes the bar position, in the same units as the
                // maximum set in onDownloadStart.
                mDownloadDialog.setProgress((int) downloadSize);
            }
        });
    }

    @Override
    public void onDownloadComplete(String url, final String filePath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is closed first, and installAPK then starts the package
                // installer for the downloaded file.
                mDownloadDialog.dismiss();
                VersionUpdate.installAPK(MainActivity.this, filePath);
            }
        });
    }
}
