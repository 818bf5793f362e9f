/*
 * Builds answer addresses from a callback address that came in a deep link: every parameter of
 * that link is copied except the ones that named the callback itself, and then the answer's own
 * values are appended. startDeepLink opens any of these addresses, or the fixed parent-cancelled
 * one, as an ACTION_VIEW intent from the current activity.
 */
package com.zalvovan.uiview.tos;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;

import java.util.Map;

/**
 * The terms of service's deep links: the answers it sends to the callback addresses that a
 * deep link gave it (the other parameters of that link go along), and its own parent-cancelled
 * link to the game.
 */
public class TosDeepLinkManager {
    private static final String TAG = "TosDeepLinkManager";
    static final String PARENT_CANCELED = "zalvovan://termsofservice/coppa/parentCanceled";

    public static Uri getParentCanceledUri() {
        return Uri.parse(PARENT_CANCELED);
    }

    /** result "1" shown (with the buy-limit level), "2" failed. */
    public static Uri getShowResultCallbackUri(String showResult, String result, String level, Map<String, String> params) {
        // Example: showResult "B", params {location: L, showResult: B, gameCode: g}, result "1"
        // and level "3" give B?gameCode=g&result=1&buyLimitLevel=3; a null level adds no
        // buyLimitLevel.
        Uri.Builder uri = with(showResult, params, "location", "showResult").appendQueryParameter("result", result);
        if (level != null) {
            uri.appendQueryParameter("buyLimitLevel", level);
        }
        return uri.build();
    }

    public static Uri getLimitLevelUri(String host, int level, Map<String, String> params) {
        return with(host, params, "host").appendQueryParameter("buyLimitLevel", String.valueOf(level)).build();
    }

    public static Uri getIsShowUri(String host, boolean isShow, Map<String, String> params) {
        return with(host, params, "host").appendQueryParameter("isShow", String.valueOf(isShow)).build();
    }

    /**
     * own lists the keys to leave out; the other params are appended in the map's iteration order,
     * after any query the address already has.
     */
    private static Uri.Builder with(String address, Map<String, String> params, String... own) {
        Uri.Builder uri = Uri.parse(address).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!java.util.Arrays.asList(own).contains(param.getKey())) {
                uri.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        return uri;
    }

    public static void startDeepLink(Uri uri) {
        Context context = ActivityManager.getInstance().getActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // If no app handles the address, a warning is logged and nothing else happens.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "nothing opens " + uri);
        }
    }
}
