/*
 * Gates startup behind a privacy agreement and, on Android 6.0 and later, runtime grants of
 * storage and phone-state permissions, then shows the splash layout and opens MainActivity after
 * 1.5 seconds. onCreate reaches handlePermissions directly or from the agreement callback.
 * handlePermissions builds mPermissionList and mTip, which onRequestPermissionsResult reads to
 * choose between asking again and sending the user to system settings.
 */
package com.lanrinex.tdzmclient;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.lanrinex.tdzmclient.mmy.R;
import com.lanrinex.tdzmclient.sp.CacheUtil;
import com.lanrinex.tdzmclient.sp.ManifestUtil;
import com.lanrinex.tdzmclient.sp.PrivacyDialog;
import com.lanrinex.tdzmclient.sp.unitls.RequiredPermissionTip;

import java.util.LinkedList;

public class SplashActivity extends Activity {
    /**
     * Identifies this request in onRequestPermissionsResult; results with any other code are
     * ignored.
     */
    private static final int JM_REQUIRED_PERMISSION_CODE = 666;
    private LinkedList<String> mPermissionList;
    private RequiredPermissionTip mTip;
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // In this branch handlePermissions runs only from onAgree, so nothing proceeds until the
        // user agrees.
        if (!CacheUtil.getShowPrivacyFlag(this)) {
            PrivacyDialog.show(this, ManifestUtil.getString(this, "nano_privacy_url", ""), new PrivacyDialog.OnAgreeListener() {
                @Override
                public void onAgree() {
                    CacheUtil.setShowPrivacyFlag(mActivity);
                    handlePermissions();
                }
            });
        }else {
            handlePermissions();
        }

    }

    private void handlePermissions() {
        // Before API 23 permissions are granted at install and runtime requests do not exist, so
        // the app goes straight to the splash.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            goMainActivity();
            return;
        }

        // Built first because the result callback reads its strings.
        initPermissionTip();
        mPermissionList = new LinkedList<>();
        mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        mPermissionList.add(Manifest.permission.READ_PHONE_STATE);
        requestPermissions();
    }

    private void requestPermissions() {
        // The same list is requested again each time the user taps OK on the rationale dialog.
        String[] requestPermission = new String[mPermissionList.size()];
        mPermissionList.toArray(requestPermission);
        requestPermissions(requestPermission, JM_REQUIRED_PERMISSION_CODE);
    }

    private void goMainActivity() {
        setContentView(R.layout.jm_activity_splash);
        // finish() after starting MainActivity keeps the splash out of the back stack.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mActivity, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1500);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (JM_REQUIRED_PERMISSION_CODE != requestCode) {
            return;
        }

        // An empty result array means the request was interrupted; the activity then stays put
        // without retrying.
        if (grantResults.length < 1) {
            return;
        }

        // All three must be granted; a single denial takes the failure path.
        boolean success = true;
        for (int i : grantResults) {
            if (PackageManager.PERMISSION_GRANTED != i) {
                success = false;
                break;
            }
        }

        if (success) {
            goMainActivity();
            return;
        }

        // shouldShowRequestPermissionRationale returns false after a "don't ask again" denial, so
        // one such entry switches to the dialog that opens app settings.
        boolean tip2 = true;
        for (String s : mPermissionList) {
            if (!shouldShowRequestPermissionRationale(s)) {
                tip2 = false;
                break;
            }
        }

        if (tip2) {
            // OK requests the list again, which brings this callback back.
            AlertHandler.showAlertDialog(mActivity, mTip.mTitle2, mTip.mMsg2, mTip.mOkBtnStr, null, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissions();
                }
            }, null);

        } else {
            // Both buttons finish the splash, so after changing settings the user must relaunch to
            // pass this check.
            AlertHandler.showAlertDialog(mActivity, mTip.mTitle3, mTip.mMsg3, mTip.mSettingBtnStr, mTip.mQuitBtnStr, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    Intent i = new Intent();
                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The package: URI opens the settings screen on this app's details page.
                    i.setData(Uri.parse("package:" + getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(i);
                    mActivity.finish();
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    mActivity.finish();
                }
            });
        }
    }

    private void initPermissionTip() {
        mTip = new RequiredPermissionTip();

        mTip.mTitle1 = getStringByID(R.string.jm_per_required_title1);
        mTip.mTitle2 = getStringByID(R.string.jm_per_required_title2);
        mTip.mTitle3 = getStringByID(R.string.jm_per_required_title3);

        mTip.mMsg1 = getStringByID(R.string.jm_per_required_msg1);
        mTip.mMsg2 = getStringByID(R.string.jm_per_required_msg2);
        mTip.mMsg3 = getStringByID(R.string.jm_per_required_msg3);

        mTip.mOkBtnStr = getStringByID(R.string.jm_per_required_ok_btn_str);
        mTip.mSettingBtnStr = getStringByID(R.string.jm_per_required_setting_btn_str);
        mTip.mQuitBtnStr = getStringByID(R.string.jm_per_required_quit_btn_str);
    }

    private String getStringByID(int resId) {
        return this.getResources().getString(resId);
    }
}
