package com.zalvovan.unity;

import com.zalvovan.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reply to Unity: the handler number of the request it answers, the call's Result (if any) and
 * the values put in; toString is the JSON text that Unity receives.
 */
public class NMGMessage {
    private final JSONObject json = new JSONObject();

    public NMGMessage(int handlerNum) {
        put("handlerNum", handlerNum);
    }

    public NMGMessage(int handlerNum, Result result) {
        this(handlerNum);
        JSONObject res = new JSONObject();
        try {
            res.put("domain", result.getDomain());
            res.put("code", result.getCode());
            res.put("detailCode", result.getDetailCode());
            res.put("message", result.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        put("result", res);
    }

    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
