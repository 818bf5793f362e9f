/*
 * Exposes terms-of-service calls as static methods named for a native or Unity bridge. The getters
 * return TermsOfService type constants that the caller can pass back into execute. The listener
 * setter wraps each callback into an NMGMessage for the given handler number and sends it through
 * NMGUnityPlayer. execute turns a JSON string into a parameter map.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.uiview.TermsOfService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGTermsOfServiceUnity {
    public static final String VERSION = "2.0.0.4300.1";

    private static final String TAG = NMGTermsOfServiceUnity.class.getCanonicalName();

    public static int nmg_terms_of_service_get_terms_of_service() {
        return TermsOfService.TERMS_OF_SERVICE;
    }

    public static int nmg_terms_of_service_get_location_info() {
        return TermsOfService.LOCATION_INFO;
    }

    public static int nmg_terms_of_service_get_coppa() {
        return TermsOfService.COPPA;
    }

    public static int nmg_terms_of_service_get_buy_limit() {
        return TermsOfService.BUY_LIMIT;
    }

    /**
     * A handler number of 0 only logs a warning, so no listener is set or changed here.
     */
    public static void nmg_terms_of_service_setTermsOfServiceListener(final int handlerNum) {
        Log.i(TAG, "nmg_terms_of_service_setTermsOfServiceListener " + handlerNum);

        if (handlerNum == 0) {
            Log.w(TAG, "handlerNum is '0'");
        } else {
            TermsOfService.setTermsOfServiceListener(new TermsOfService.TermsOfServiceListener() {
                @Override
                public void onReceived(int id, Map<String, Object> result) {
                    NMGMessage message = new NMGMessage(handlerNum);

                    // The callback id is sent as "responseType", and the converted result map as
                    // "responseDictionary".
                    message.put("responseType", id);

                    JSONObject dict = new JSONObject();
                    // Copies each entry into JSON. A "result" key, in any letter case, is
                    // converted through makeResult. If that value is not a Result, or JSONObject
                    // rejects a value (such as a non-finite number), the key is left out and the
                    // rest are still copied.
                    for (String key : result.keySet()) {
                        Object value = result.get(key);

                        try {
                            if (key.equalsIgnoreCase("result")) {
                                try {
                                    dict.put(key, NMGTermsOfServiceUnity.makeResult((Result) value));
                                } catch (ClassCastException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                dict.put(key, value);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    message.put("responseDictionary", dict);

                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Stores domain, code, detailCode and message. If a put throws, the keys added before it are
     * kept and the partial object is returned.
     */
    static JSONObject makeResult(Result result) {
        JSONObject res = new JSONObject();

        try {
            res.put("domain", result.getDomain());
            res.put("code", result.getCode());
            res.put("detailCode", result.getDetailCode());
            res.put("message", result.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    public static boolean nmg_terms_of_service_removeTermsOfServiceListener() {
        Log.i(TAG, "nmg_terms_of_service_removeTermsOfServiceListener");
        // Returns TermsOfService's own result unchanged.
        return TermsOfService.removeTermsOfServiceListener();
    }

    /**
     * A null string, or one that fails to parse, still sends an empty map to execute. Only
     * top-level keys are copied, so for '{"a":1,"b":{"c":2}}' the map holds a→1 and b→a
     * JSONObject.
     */
    public static int nmg_terms_of_service_execute(int type, String data) {
        Log.i(TAG, "nmg_terms_of_service_execute");

        Map<String, Object> param = new HashMap<String, Object>();

        if (data != null) {
            try {
                JSONObject json = new JSONObject(data);
                Iterator<String> iter = json.keys();

                while (iter.hasNext()) {
                    String key = iter.next();
                    param.put(key, json.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return TermsOfService.execute(type, param);
    }
}
