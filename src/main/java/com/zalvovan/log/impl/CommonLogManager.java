package com.zalvovan.log.impl;

import android.os.Build;

import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields every origin-format log carries (player, country, device) and the context keys of
 * the diet-format batches, from the session.
 */
class CommonLogManager {
    private static final CommonLogManager instance = new CommonLogManager();

    static CommonLogManager getInstance() {
        return instance;
    }

    /** A new object each call, so the caller may add to it. */
    JSONObject getCommonLogJSONCopy() {
        SessionImpl session = SessionImpl.getInstance();
        JSONObject common = new JSONObject();
        try {
            common.put("I_PID", session.getPlayerID());
            common.put("I_CountryCode", session.getCountryCode());
            common.put("I_OS", "Android");
            common.put("I_OSVersion", Build.VERSION.RELEASE);
            common.put("I_DeviceModel", Build.MODEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return common;
    }

    String getGameLogContextKey() {
        return SessionImpl.getInstance().getUrl("gameLogContextKey");
    }

    String getPlatformLogContextKey() {
        return SessionImpl.getInstance().getUrl("platformLogContextKey");
    }
}
