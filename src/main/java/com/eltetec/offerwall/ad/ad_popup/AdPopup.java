/*
 * Wraps one ad in an intent for EltetecAdPopupActivity, passing the ad under "item" and the
 * open/close flag under "type".
 */
package com.eltetec.offerwall.ad.ad_popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.eltetec.offerwall.ad.model.AdItem;
import com.eltetec.offerwall.utils.loader.EltetecAdPopupListener;

/** Shows an ad as the open (isOpen) or close popup: starts EltetecAdPopupActivity. */
public class AdPopup {
    private final Context context;
    private final AdItem item;
    private final boolean isOpen;

    public AdPopup(Context context, AdItem item, boolean isOpen, EltetecAdPopupListener listener) {
        this.context = context;
        this.item = item;
        this.isOpen = isOpen;
    }

    public void show() {
        Intent intent = new Intent(context, EltetecAdPopupActivity.class);
        intent.putExtra("item", item);
        intent.putExtra("type", isOpen);
        // A non-activity context, such as the application context, has no task to start into, so
        // the popup gets a new one.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
