/*
 * Turns a log ID, a detail ID and extra fields into one JSON object, and sends its text to the log
 * kit through Transfer as a log/send/platform message. sendNewVersion fills in the fields for the
 * new-version log.
 */
package com.zalvovan.uiview.tos;

import android.os.Bundle;

import com.zalvovan.plugin.Transfer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** The terms of service's platform logs, handed to the log kit through Transfer. */
public class TosLog {
    static final int NEW_VERSION_LOG_ID = 401;
    static final int NEW_VERSION_LOG_DETAIL_ID = 2;

    public static void send(int logId, int logDetailId, Map<String, Object> extData) {
        try {
            // The IDs are put after the extra fields, so an extData entry under I_LogId or
            // I_LogDetailId is overwritten; on a JSONException the stack trace is printed and
            // nothing is sent.
            JSONObject log = new JSONObject(extData);
            log.put("I_LogId", logId);
            log.put("I_LogDetailId", logDetailId);
            Bundle params = new Bundle();
            params.putString("logDataJSON", log.toString());
            Transfer.send("Log", new Transfer.TransferMessage("log/send/platform", params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void sendNewVersion(String serviceName, String serviceVersion, String gameCode) {
        Map<String, Object> extData = new HashMap<>();
        extData.put("serviceName", serviceName);
        extData.put("serviceVersion", serviceVersion);
        extData.put("gameCode", gameCode);
        send(NEW_VERSION_LOG_ID, NEW_VERSION_LOG_DETAIL_ID, extData);
    }
}
