/*
 * Shows a terms dialog built from string resource ids, with accept and reject buttons that forward
 * to the AgreeListener.
 */
package com.eltetec.offerwall.utils.view.agree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** The terms dialog: a message with accept and reject buttons, answered to the AgreeListener. */
public class AgreeDialog {
    private final Activity activity;
    private final AgreeListener listener;

    public AgreeDialog(Activity activity, AgreeListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /** titleRes 0 shows no title. */
    public void show(int titleRes, int messageRes, int acceptRes, int rejectRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(messageRes)
                .setCancelable(false)
                .setPositiveButton(acceptRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositive();
                    }
                })
                .setNegativeButton(rejectRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegative();
                    }
                });
        // A titleRes of 0 means no title, because 0 is never a valid resource id.
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        builder.show();
    }
}
