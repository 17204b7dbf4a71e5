/*
 * Builds and shows a modal alert with an OK button and, when cancel text is given, a cancel
 * button. MainActivity and PrivacyDialog use it for questions the user must answer.
 */
package com.lanrinex.tdzmclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class AlertHandler {
    /**
     * Shows an alert with the OK button; the cancel button is added only when its text is given.
     */
    public static void showAlertDialog(Activity activity, String title, String message, String okText, String cancelText,
                                       DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(okText, onOk);
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, onCancel);
        }
        builder.show();
    }
}
