/*
 * Builds a one-choice list dialog and reports the pick through PickListener. With type 0 it lists
 * the question types from a string-array resource and hands back the chosen name; with any other
 * type it lists the names of the given ads and hands back the chosen CsAd. A pick closes the
 * dialog, and a cancel reports nothing.
 */
package com.eltetec.offerwall.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.eltetec.offerwall.R;
import com.eltetec.offerwall.model.CsAd;

import java.util.ArrayList;

/** The inquiry screen's picker: type 0 lists the question types, type 1 the given joined ads. */
public class TypePicker {
    public interface PickListener {
        void onTypeSelected(String typeName);

        void onAdSelected(CsAd csAd);
    }

    private final Context context;
    private final PickListener listener;

    public TypePicker(Context context, PickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * ads is read only when type is not 0, and it must then be non-null; an empty list gives a
     * dialog with a title and no rows.
     */
    public void show(int type, final ArrayList<CsAd> ads) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (type == 0) {
            final String[] types = context.getResources().getStringArray(R.array.eltetec_offerwall_question_types);
            builder.setTitle(R.string.eltetec_offerwall_question_type1).setItems(types, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onTypeSelected(types[which]);
                }
            });
        } else {
            // The names array keeps the list's order, so the index "which" from the click points
            // back at the same CsAd.
            String[] names = new String[ads.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = ads.get(i).getAdName();
            }
            builder.setTitle(R.string.eltetec_offerwall_question_ad).setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onAdSelected(ads.get(which));
                }
            });
        }
        builder.show();
    }
}
