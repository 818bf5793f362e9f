/*
 * Talks to the offerwall server for the customer-support inquiry screen. load() fetches the ads an
 * inquiry can refer to and hands them to the Listener as CsAd items. send() posts an inquiry built
 * from the user's parameters and a CsInfo, then reports onSuccess. Both go through ServerApi, so
 * answers arrive on the main thread. A transport failure, a non-zero "result" or a parse failure
 * all arrive at the same onError.
 */
package com.eltetec.offerwall.utils.loader;

import android.content.Context;

import com.eltetec.offerwall.data.UserInfo;
import com.eltetec.offerwall.model.CsAd;
import com.eltetec.offerwall.model.CsInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/** Loads the user's joined ads for an inquiry, and sends the inquiry, to the offerwall server. */
public class ContactLoader {
    public interface Listener {
        void onReceiveCsAdList(ArrayList<CsAd> adDataList);

        void onSuccess();

        void onError(int errorCode, String message);
    }

    private final Listener listener;

    /**
     * Only the listener is kept; the context is not stored.
     */
    public ContactLoader(Context context, Listener listener) {
        this.listener = listener;
    }

    public void load(UserInfo userInfo) {
        ServerApi.request("/offerwall/cs/ads", userInfo.toParams(), new ServerApi.Callback() {
            @Override
            public void onResult(JSONObject json) throws Exception {
                // getJSONArray and getString throw when "ads" or a field is missing. ServerApi
                // catches that and calls onError with code -1, and because the list is handed over
                // only after the loop, a malformed answer never yields a partial list.
                JSONArray ads = json.getJSONArray("ads");
                ArrayList<CsAd> list = new ArrayList<>();
                for (int i = 0; i < ads.length(); i++) {
                    list.add(new CsAd(ads.getJSONObject(i).getString("adId"), ads.getJSONObject(i).getString("adName")));
                }
                listener.onReceiveCsAdList(list);
            }

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    public void send(UserInfo userInfo, CsInfo csInfo) {
        Map<String, String> params = userInfo.toParams();
        // These puts replace any same-named entry from toParams. ServerApi.post skips null values,
        // so an inquiry without, say, an email is sent without that field at all.
        params.put("type", csInfo.getType());
        params.put("adId", csInfo.getAdId());
        params.put("phone", csInfo.getPhone());
        params.put("email", csInfo.getEmail());
        params.put("question", csInfo.getQuestion());
        ServerApi.request("/offerwall/cs/send", params, new ServerApi.Callback() {
            @Override
            public void onResult(JSONObject json) {
                // The answer's content is ignored; ServerApi calls onResult only when "result" is
                // 0.
                listener.onSuccess();
            }

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }
        });
    }
}
