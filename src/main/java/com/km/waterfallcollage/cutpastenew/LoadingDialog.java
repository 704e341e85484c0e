/*
 * Wraps one spinner ProgressDialog that only dismiss can close, so show can be called again just
 * to change the message without opening a second dialog.
 */
package com.km.waterfallcollage.cutpastenew;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner dialog with a message.
 */
public class LoadingDialog {
    private ProgressDialog dialog;

    public LoadingDialog(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
    }

    public void show(String message) {
        dialog.setMessage(message);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
