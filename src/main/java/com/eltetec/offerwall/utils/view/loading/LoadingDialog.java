/*
 * A title-less dialog on a transparent window whose only content is a ProgressBar. It cannot be
 * cancelled unless asked.
 */
package com.eltetec.offerwall.utils.view.loading;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/** A spinner over the screen while the SDK waits for the server. */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        this(context, false);
    }

    public LoadingDialog(Context context, boolean cancelable) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent background hides the default dialog frame, leaving only the spinner
        // visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(new ProgressBar(context));
        setCancelable(cancelable);
    }

    /**
     * Cancelability set here stays in effect for later plain show() calls.
     */
    public void show(boolean cancelable) {
        setCancelable(cancelable);
        show();
    }
}
