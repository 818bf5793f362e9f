/*
 * Reads the user's point balance and spends points through two ServerApi requests that answer the
 * same listener on the main thread. loadPoint reports the balance through onReceivePoint. usePoint
 * sends the amount as a string parameter and reports the "point" the server returns through
 * onResultPoint. Failures pass on only their message.
 */
package com.eltetec.offerwall.utils.loader;

import android.content.Context;

import com.eltetec.offerwall.data.UserInfo;

import org.json.JSONObject;

import java.util.Map;

/** Reads and spends this user's points on the server. */
public class PointLoader {
    private final EltetecOfferwallPointListener listener;

    public PointLoader(Context context, EltetecOfferwallPointListener listener) {
        this.listener = listener;
    }

    public void loadPoint(UserInfo userInfo) {
        ServerApi.request("/offerwall/point", userInfo.toParams(), new ServerApi.Callback() {
            @Override
            public void onResult(JSONObject json) throws Exception {
                // getInt throws on a missing or non-numeric "point". ServerApi reports that as an
                // error, so onErrorReceivePoint is called instead.
                listener.onReceivePoint(json.getInt("point"));
            }

            @Override
            public void onError(int code, String message) {
                listener.onErrorReceivePoint(message);
            }
        });
    }

    public void usePoint(UserInfo userInfo, int point) {
        Map<String, String> params = userInfo.toParams();
        params.put("point", String.valueOf(point));
        ServerApi.request("/offerwall/point/use", params, new ServerApi.Callback() {
            @Override
            public void onResult(JSONObject json) throws Exception {
                // The listener gets the server's returned "point", not the amount that was sent.
                listener.onResultPoint(json.getInt("point"));
            }

            @Override
            public void onError(int code, String message) {
                listener.onErrorResultPoint(message);
            }
        });
    }
}
