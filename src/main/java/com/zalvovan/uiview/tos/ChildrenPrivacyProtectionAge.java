/*
 * Shows a question built from the app's string resource with the given age filled in, and one
 * button for each answer; either button closes the dialog and tells the listener whether the user
 * answered yes.
 */
package com.zalvovan.uiview.tos;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvovan.Configuration;
import com.zalvovan.util.Utils;

/** Asks whether the user has reached the COPPA age of the country: onClosed(isAdult). */
public class ChildrenPrivacyProtectionAge extends TosDialog {
    public interface Listener {
        void onClosed(boolean isAdult);
    }

    public ChildrenPrivacyProtectionAge(Activity activity, int age, final Listener listener) {
        super(activity, Configuration.UIVIEW_DEFAULT_THEME);
        LinearLayout root = column(activity);
        TextView question = new TextView(activity);
        question.setText(activity.getString(Utils.getStringId(activity, "nm_tos_cpp_age"), age));
        root.addView(question);
        // The no button is added first and the yes button below it; each click listener captures
        // its own adult value.
        for (final boolean adult : new boolean[] {false, true}) {
            root.addView(button(adult ? "nm_tos_yes" : "nm_tos_no", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the listener hears the answer.
                    dismiss();
                    listener.onClosed(adult);
                }
            }));
        }
        setContentView(root);
    }
}
