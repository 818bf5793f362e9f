/*
 * Turns a click on an ad into a join. join sends the user's request parameters plus the ad's app
 * key to the join endpoint, and only when the server answers with a result does it open the
 * store's details page for the ad's package. joinAfterPermission is the entry for views that may
 * lack the ad permissions: it holds back join until a broadcast from the permission screen
 * arrives. Both paths read the user from the EltetecOfferwall singleton, so it must hold a user
 * before a click; without one the join is only logged.
 */
package com.eltetec.offerwall.ad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.eltetec.offerwall.EltetecOfferwall;
import com.eltetec.offerwall.ad.model.AdInfo;
import com.eltetec.offerwall.ad.model.AdItem;
import com.eltetec.offerwall.data.UserInfo;
import com.eltetec.offerwall.ui.EltetecPermissionActivity;
import com.eltetec.offerwall.utils.loader.ServerApi;
import com.eltetec.offerwall.utils.log.Logger;

import org.json.JSONObject;

import java.util.Map;

/** Reports this user's join of an ad to the server, then opens the store at the ad's package. */
public class AdJoinHandler {
    private static final String TAG = AdJoinHandler.class.getSimpleName();
    /**
     * Kept as the application context, so the handler does not hold the activity it was built
     * from; that is also why the store intent needs FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context context;

    public AdJoinHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public void join(final AdItem item) {
        UserInfo userInfo = EltetecOfferwall.getInstance().getUserInfo();
        if (userInfo == null || item == null) {
            Logger.error(TAG, "join : no user or ad");
            return;
        }
        Map<String, String> params = userInfo.toParams();
        params.put("adKey", item.getAppKey());
        ServerApi.request("/offerwall/join", params, new ServerApi.Callback() {
            @Override
            public void onResult(JSONObject json) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + item.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

            @Override
            public void onError(int code, String message) {
                Logger.error(TAG, "join : " + code + " " + message);
            }
        });
    }

    /**
     * For the banner and native ads: joins at once when the ad permissions are given; otherwise
     * EltetecPermissionActivity (from "ad") asks first and its PERMISSION_ACCEPTED broadcast joins,
     * PERMISSION_DENIED drops the click.
     */
    public void joinAfterPermission(Activity activity, final AdItem item) {
        if (AdInfo.checkForAdPermission(activity)) {
            join(item);
            return;
        }
        IntentFilter filter = new IntentFilter(AdInfo.PERMISSION_ACCEPTED);
        filter.addAction(AdInfo.PERMISSION_DENIED);
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Unregistering first makes the receiver one-shot: whichever of the two actions
                // comes first ends it, so each later click registers a fresh receiver.
                context.unregisterReceiver(this);
                if (AdInfo.PERMISSION_ACCEPTED.equals(intent.getAction())) {
                    join(item);
                }
            }
        }, filter, ContextCompat.RECEIVER_EXPORTED);
        Intent intent = new Intent(activity, EltetecPermissionActivity.class);
        intent.putExtra("userInfo", EltetecOfferwall.getInstance().getUserInfo());
        intent.putExtra("from", "ad");
        activity.startActivity(intent);
    }
}
