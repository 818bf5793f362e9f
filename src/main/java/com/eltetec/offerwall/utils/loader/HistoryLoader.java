/*
 * Fetches the user's offer history and hands it to HistoryLoadCallback as OfferHistoryItem
 * objects, each an ad name and its points. The request runs through ServerApi, so the callback
 * runs on the main thread. A transport failure, a non-zero "result" or a missing field all arrive
 * as onLoadError.
 */
package com.eltetec.offerwall.utils.loader;

import android.content.Context;

import com.eltetec.offerwall.data.UserInfo;
import com.eltetec.offerwall.model.OfferHistoryItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** Loads the user's offer history from the offerwall server. */
public class HistoryLoader {
    public interface HistoryLoadCallback {
        void onLoadComplete(ArrayList<OfferHistoryItem> offerHistoryItems);

        void onLoadError(int errorCode, String errorMessage);
    }

    private final HistoryLoadCallback callback;

    public HistoryLoader(Context context, HistoryLoadCallback callback) {
        this.callback = callback;
    }

    public void load(UserInfo userInfo) {
        ServerApi.request("/offerwall/history", userInfo.toParams(), new ServerApi.Callback() {
            @Override
            public void onResult(JSONObject json) throws Exception {
                // An empty "history" array gives an empty list through onLoadComplete, not an
                // error. A missing array or field throws, and ServerApi turns that into
                // onLoadError with code -1.
                JSONArray history = json.getJSONArray("history");
                ArrayList<OfferHistoryItem> items = new ArrayList<>();
                for (int i = 0; i < history.length(); i++) {
                    items.add(new OfferHistoryItem(history.getJSONObject(i).getString("adName"), history.getJSONObject(i).getInt("point")));
                }
                callback.onLoadComplete(items);
            }

            @Override
            public void onError(int code, String message) {
                callback.onLoadError(code, message);
            }
        });
    }
}
