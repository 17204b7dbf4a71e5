/*
 * Shows the agreement dialog through AlertHandler with agree and disagree buttons. The alert
 * cannot be cancelled, so the user must pick one, and only agreeing lets the caller go on.
 */
package com.lanrinex.tdzmclient.sp;

import android.app.Activity;
import android.content.DialogInterface;

import com.lanrinex.tdzmclient.AlertHandler;

/**
 * Shows the privacy policy link. Agreeing calls the listener; disagreeing closes the app.
 */
public class PrivacyDialog {
    public interface OnAgreeListener {
        void onAgree();
    }

    public static void show(final Activity activity, String url, final OnAgreeListener listener) {
        // The url is appended after a line break in the message; listener must be non-null,
        // because agreeing calls it without a check.
        AlertHandler.showAlertDialog(activity, "用户协议与隐私政策", "请阅读并同意隐私政策后开始游戏：\n" + url, "同意", "不同意",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onAgree();
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Disagreeing finishes the activity without calling the listener, so
                        // nothing the caller planned after agreement runs.
                        activity.finish();
                    }
                });
    }
}
