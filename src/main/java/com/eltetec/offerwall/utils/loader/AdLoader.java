/*
 * Asks the offerwall server for one ad of a given type and turns the answer into an AdItem. load()
 * adds the type to the user's request parameters, and ServerApi posts them off the main thread.
 * The answer reaches the AdLoadCallback on the main thread: onAdLoaded when the JSON holds an "ad"
 * object, onAdNotFound when it does not or when the request fails. toItem is public and static, so
 * other code can map an offer's JSON the same way.
 */
package com.eltetec.offerwall.utils.loader;

import android.content.Context;

import com.eltetec.offerwall.ad.model.AdItem;
import com.eltetec.offerwall.data.UserInfo;
import com.eltetec.offerwall.utils.log.Logger;

import org.json.JSONObject;

import java.util.Map;

/** Loads the server's ad of a type ("open", "close", "banner", "native") for this user. */
public class AdLoader {
    private static final String TAG = AdLoader.class.getSimpleName();
    private final AdLoadCallback callback;

    /**
     * The context is not kept; only the callback is stored.
     */
    public AdLoader(Context context, AdLoadCallback callback) {
        this.callback = callback;
    }

    public void load(UserInfo userInfo, String type) {
        Map<String, String> params = userInfo.toParams();
        params.put("type", type);
        ServerApi.request("/offerwall/ad", params, new ServerApi.Callback() {
            @Override
            public void onResult(JSONObject json) {
                // optJSONObject yields null when "ad" is missing or is not an object, so both
                // cases count as no ad rather than as an error.
                JSONObject ad = json.optJSONObject("ad");
                if (ad == null) {
                    callback.onAdNotFound();
                } else {
                    callback.onAdLoaded(toItem(ad));
                }
            }

            @Override
            public void onError(int code, String message) {
                Logger.error(TAG, "load : " + code + " " + message);
                // The error is logged and then reported as no ad, so the callback never sees the
                // error code.
                callback.onAdNotFound();
            }
        });
    }

    /** An ad or offer of the server as an AdItem. */
    public static AdItem toItem(JSONObject json) {
        AdItem item = new AdItem();
        // A missing key leaves the field null, because optString returns its fallback, here null,
        // for an absent key.
        item.setAppKey(json.optString("appKey", null));
        item.setTitle(json.optString("title", null));
        item.setComment(json.optString("comment", null));
        item.setAppIcon(json.optString("appIcon", null));
        item.setOpenImage(json.optString("openImage", null));
        item.setCloseImage(json.optString("closeImage", null));
        item.setBannerImage(json.optString("bannerImage", null));
        item.setPackageName(json.optString("packageName", null));
        return item;
    }
}
