/*
 * Builds the offerwall layout on first request and fills it from the server. createView inflates
 * the layout, wires the close and contact controls, and starts load; getView returns the built
 * view or builds it. load posts the user's parameters plus the offerwall type to the list
 * endpoint, rebuilds the rows from the offers array, and reports the outcome as a broadcast.
 * refresh swaps the close listener and loads again without inflating. Screens started from here
 * get the UserInfo as the "userInfo" extra.
 */
package com.eltetec.offerwall.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltetec.offerwall.EltetecOfferwallReqCloseListener;
import com.eltetec.offerwall.R;
import com.eltetec.offerwall.ad.AdJoinHandler;
import com.eltetec.offerwall.ad.model.AdInfo;
import com.eltetec.offerwall.ad.model.AdItem;
import com.eltetec.offerwall.data.UserInfo;
import com.eltetec.offerwall.ui.EltetecPermissionActivity;
import com.eltetec.offerwall.ui.contact.EltetecContactActivity;
import com.eltetec.offerwall.utils.image.core.ImageLoader;
import com.eltetec.offerwall.utils.loader.AdLoader;
import com.eltetec.offerwall.utils.loader.ServerApi;
import com.eltetec.offerwall.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * The offerwall: the server's offers for this user and offerwall type, each with its icon, title
 * and comment; a tap joins the offer (the permission screen first when the permissions are
 * missing). It broadcasts ELTETEC_OFFERWALL_SUCCESS when the list has loaded and
 * ELTETEC_OFFERWALL_ERROR when it fails. The close control asks the req-close listener; in the
 * offerwall screen (inActivity), without one, it finishes the screen.
 */
public class OfferwallView {
    private static final String TAG = OfferwallView.class.getSimpleName();

    private final Context context;
    private final UserInfo userInfo;
    /**
     * True when the view fills the offerwall screen; only then may the close control finish the
     * context as an activity.
     */
    private final boolean inActivity;
    private View view;
    private LinearLayout list;
    /**
     * Checked at click time, not at creation, so a listener set after createView still takes
     * effect.
     */
    private EltetecOfferwallReqCloseListener reqCloseListener;

    public OfferwallView(Context context, UserInfo userInfo, boolean inActivity) {
        this.context = context;
        this.userInfo = userInfo;
        this.inActivity = inActivity;
    }

    public View createView() {
        view = LayoutInflater.from(context).inflate(R.layout.view_eltetec_offerwall, null);
        list = view.findViewById(R.id.layout_eltetec_offerwall_list);
        view.findViewById(R.id.text_eltetec_offerwall_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener wins over finishing: with one set, the screen stays open and the
                // listener decides what closing means.
                if (reqCloseListener != null) {
                    reqCloseListener.onReqClose();
                } else if (inActivity && context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
        // Without a user, the header keeps its layout colour and neither contact control is made
        // visible or clickable.
        if (userInfo != null) {
            view.findViewById(R.id.layout_eltetec_offerwall_header).setBackgroundColor(userInfo.getOfferwallConfig().getThemeColor());
            // Only one of the two contact controls is shown, picked by the config: top when
            // isContactPositionTop is true, otherwise bottom.
            View contact = view.findViewById(userInfo.getOfferwallConfig().isContactPositionTop()
                    ? R.id.text_eltetec_offerwall_contact_top : R.id.text_eltetec_offerwall_contact_bottom);
            contact.setVisibility(View.VISIBLE);
            contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startScreen(new Intent(context, EltetecContactActivity.class));
                }
            });
        }
        // Loading starts as soon as the view exists, before the caller has attached it anywhere.
        load();
        return view;
    }

    public View getView() {
        return view != null ? view : createView();
    }

    public void setReqCloseListener(EltetecOfferwallReqCloseListener listener) {
        reqCloseListener = listener;
    }

    /**
     * Uses the list built by createView, so it must come after createView or getView.
     */
    public void refresh(EltetecOfferwallReqCloseListener listener) {
        reqCloseListener = listener;
        load();
    }

    private void load() {
        if (userInfo == null) {
            // A missing user is reported with the same action as a failed request, so receivers
            // handle a single error action.
            broadcast("ELTETEC_OFFERWALL_ERROR");
            return;
        }
        Map<String, String> params = userInfo.toParams();
        params.put("type", String.valueOf(userInfo.getOfferwallConfig().getOfferwallType()));
        ServerApi.request("/offerwall/list", params, new ServerApi.Callback() {
            @Override
            public void onResult(JSONObject json) throws Exception {
                // Old rows are cleared first, so a refresh replaces the list rather than appending
                // to it.
                list.removeAllViews();
                // getJSONArray throws when "offers" is absent, and onResult lets the exception
                // propagate, so no success broadcast is sent in that case.
                JSONArray offers = json.getJSONArray("offers");
                for (int i = 0; i < offers.length(); i++) {
                    addOffer(AdLoader.toItem(offers.getJSONObject(i)));
                }
                broadcast("ELTETEC_OFFERWALL_SUCCESS");
            }

            @Override
            public void onError(int code, String message) {
                Logger.error(TAG, "load : " + code + " " + message);
                broadcast("ELTETEC_OFFERWALL_ERROR");
            }
        });
    }

    private void addOffer(final AdItem item) {
        View row = LayoutInflater.from(context).inflate(R.layout.item_eltetec_offerwall, list, false);
        ImageLoader.getInstance().displayImage(item.getAppIcon(), row.findViewById(R.id.image_eltetec_offer_icon));
        ((TextView) row.findViewById(R.id.text_eltetec_offer_title)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.text_eltetec_offer_comment)).setText(item.getComment());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permissions are checked at tap time. Without them, the permission screen opens
                // and this tap does not join; AdJoinHandler.joinAfterPermission, by contrast,
                // joins once permission is accepted.
                if (AdInfo.checkForAdPermission(context)) {
                    new AdJoinHandler(context).join(item);
                } else {
                    startScreen(new Intent(context, EltetecPermissionActivity.class));
                }
            }
        });
        list.addView(row);
    }

    private void startScreen(Intent intent) {
        intent.putExtra("userInfo", userInfo);
        // A non-activity context needs a new task to start a screen, the same rule as in AdPopup.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void broadcast(String action) {
        // The action gets a fixed prefix, e.g. ELTETEC_OFFERWALL_SUCCESS becomes
        // com.eltetec.offerwall.action.ELTETEC_OFFERWALL_SUCCESS; the intent names no package or
        // component.
        context.sendBroadcast(new Intent("com.eltetec.offerwall.action." + action));
    }
}
