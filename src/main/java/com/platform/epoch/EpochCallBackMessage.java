package com.platform.epoch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One callback for Unity: the callback number Unity gave and the data added to it. toString() is
 * the text Unity receives, a JSON object {"CallBackNum":n,"MessageData":{key:value,...}}.
 */
public class EpochCallBackMessage {
    private final int callBackNum;
    private final JSONObject messageData = new JSONObject();

    public EpochCallBackMessage(int callBackNum) {
        this.callBackNum = callBackNum;
    }

    public void AddMessageData(String key, String value) {
        try {
            messageData.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            // a null key is dropped
        }
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("CallBackNum", callBackNum);
            json.put("MessageData", messageData);
        } catch (JSONException e) {
            // cannot happen: both keys are set
        }
        return json.toString();
    }
}
