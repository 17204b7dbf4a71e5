package com.lanrinex.tdzmclient.sp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows the privacy policy link. Agreeing calls the listener; disagreeing closes the app.
 */
public class PrivacyDialog {
    public interface OnAgreeListener {
        void onAgree();
    }

    public static void show(final Activity activity, String url, final OnAgreeListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("用户协议与隐私政策")
                .setMessage("请阅读并同意隐私政策后开始游戏：\n" + url)
                .setCancelable(false)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onAgree();
                    }
                })
                .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }
}
