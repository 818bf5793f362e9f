/*
 * Receives log messages over the transfer channel, turns each into a full or a reduced JSON log,
 * and either posts it to the log server or passes it to a reprocessing thread. onReceived queues a
 * task on LogThread; the task parses the message, picks the build method and context key from the
 * current game or platform state, and calls doExecuteLog. In the STATE_INIT state, logs go to the
 * reprocessing thread, and in the other known states they go to sendLogListToServer. A failed post
 * returns copies of the logs, tagged with a retry count and reason, to the reprocessing thread
 * under the same context key.
 */
package com.zalvovan.log.impl;

import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance, created through the holder class below; the two state fields are read by
 * queued tasks only when those tasks run, not when they are queued.
 */
public class LogManager implements ITransfer {

    private static final String KIT_NAME = "Log";

    private static final String ACTION_SEND_PLATFORM_LOG = "log/send/platform";
    private static final String ACTION_SEND_GAME_LOG = "log/send/game";
    /**
     * Request field that carries the context key; it is only added when the key differs from
     * DEFAULT_LOG_CONTEXT_KEY.
     */
    static final String LOG_CONTEXT_KEY = "I_NMLogContextKey";
    /**
     * Context key used for full logs and for every non-DIET state; sending with it leaves
     * LOG_CONTEXT_KEY out of the request.
     */
    private static final String DEFAULT_LOG_CONTEXT_KEY = "origin";

    private static final String TAG = "LogManager";

    /**
     * Log types, used to choose the I_GameCode value and which common context key applies.
     */
    static final int TYPE_GAME_LOG = 0;
    static final int TYPE_PLATFORM_LOG = 1;

    /**
     * Routing states: INIT queues logs for reprocessing, ORIGIN posts full logs, and DIET posts
     * reduced logs with a context key from CommonLogManager.
     */
    static final int STATE_INIT = 0;
    static final int STATE_ORIGIN = 1;
    static final int STATE_DIET = 2;

    /**
     * Both states start at INIT, so logs that arrive before a state change go to the reprocessing
     * thread instead of the network.
     */
    private int gameLogState = STATE_INIT;
    private int platformLogState = STATE_INIT;

    /**
     * Created with the manager but only started by startReprocessLog.
     */
    private LogReprocessingThread logReprocessingThread = new LogReprocessingThread();

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that happen once.
     */
    private static class LogManagerHolder {
        static final LogManager instance = new LogManager();
    }

    private LogManager() {}

    @Override
    public String getKitName() {
        return KIT_NAME;
    }

    @Override
    public void onReceived(final Transfer.TransferMessage transferMessage) {

        Runnable requestLogTask = new Runnable() {

            @Override
            public void run() {

                if (transferMessage == null) {
                    Log.e(TAG, "transferMessage is null");
                    return;
                }

                Bundle requestParams = transferMessage.requestParams;
                if (requestParams == null) {
                    Log.e(TAG, "transferMessage.requestParams is null");
                    return;
                }

                String data = requestParams.getString("logDataJSON");
                if (data == null) {
                    Log.w(TAG, "wrong log data : data is null");
                    return;
                }

                JSONObject logData;

                try {
                    logData = new JSONObject(data);

                    // getInt throws JSONException if either id is missing or not numeric; the
                    // catch below then drops the whole message.
                    int logId = logData.getInt("I_LogId");
                    int logDetailId = logData.getInt("I_LogDetailId");

                    switch (transferMessage.action) {
                        case ACTION_SEND_GAME_LOG:
                            // Only logs that LogConfiguration lists as diet use the state-based
                            // builder and key. Other logs are always built in full with the
                            // "origin" key, but the current state still decides whether they are
                            // posted or queued. For example, with the game state at DIET and a
                            // non-diet log, the full log is posted without a context field.
                            if (LogConfiguration.isDietGameLog(logId, logDetailId)) {

                                JSONObject dietLog = makeLog(gameLogState, TYPE_GAME_LOG, logData);
                                String key = getLogContextKey(gameLogState, TYPE_GAME_LOG);
                                doExecuteLog(gameLogState, key, dietLog);

                            } else {

                                JSONObject originLog = makeOriginLog(TYPE_GAME_LOG, logData);
                                String key = DEFAULT_LOG_CONTEXT_KEY;
                                doExecuteLog(gameLogState, key, originLog);
                            }
                            break;

                        case ACTION_SEND_PLATFORM_LOG:
                            if (LogConfiguration.isDietPlatformLog(logId, logDetailId)) {

                                JSONObject dietLog = makeLog(platformLogState, TYPE_PLATFORM_LOG, logData);
                                String key = getLogContextKey(platformLogState, TYPE_PLATFORM_LOG);
                                doExecuteLog(platformLogState, key, dietLog);

                            } else {

                                JSONObject originLog = makeOriginLog(TYPE_PLATFORM_LOG, logData);
                                String key = DEFAULT_LOG_CONTEXT_KEY;
                                doExecuteLog(platformLogState, key, originLog);
                            }
                            break;

                        default:

                            Log.w(TAG, "Log Kit received unknown TransferMessage");
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.w(TAG, "wrong log data : data is null");
                }

            }
        };

        // Queues the task, so messages are handled one after another on LogThread rather than on
        // the caller's thread.
        LogThread.getInstance().put(requestLogTask);
    }

    public static LogManager getInstance() {
        return LogManagerHolder.instance;
    }

    public int getGameLogState() {
        return gameLogState;
    }

    public int getPlatformLogState() {
        return platformLogState;
    }

    /**
     * Tasks already queued but not yet run will use the new state, because they read the field at
     * run time.
     */
    public void changeGameLogState(int state) {

        Log.d(TAG, "game log state change: " + gameLogState + "->" + state);
        gameLogState = state;
    }

    public void changePlatformLogState(int state) {

        Log.d(TAG, "platform log state change: " + platformLogState + "->" + state);
        platformLogState = state;
    }

    public void startReprocessLog() {
        logReprocessingThread.start();
    }

    public void reprocessLog(String key, JSONArray list) {
        logReprocessingThread.reprocessLog(key, list);
    }

    /**
     * INIT and ORIGIN both give the full log. An unknown state gives null, which doExecuteLog
     * drops with a warning.
     */
    private JSONObject makeLog(int state, int type , JSONObject jsonData) {

        JSONObject log;

        switch (state) {
            case STATE_ORIGIN:
                log = makeOriginLog(type, jsonData);
                break;

            case STATE_DIET:
                log = makeDietLog(type, jsonData);
                break;

            case STATE_INIT:
                log = makeOriginLog(type, jsonData);
                break;

            default:
                log = null;
                Log.w(TAG, "unknown log state");
                break;
        }

        return log;
    }

    /**
     * Starts from a copy of the common log and overlays the incoming fields, so an incoming key
     * replaces a common key of the same name. I_GameCode is written last and replaces any incoming
     * value. Any put failure or unknown type returns null, which drops the log.
     */
    private JSONObject makeOriginLog(int type, JSONObject jsonData) {

        JSONObject log = CommonLogManager.getInstance().getCommonLogJSONCopy();
        Iterator it = jsonData.keys();

        while (it.hasNext()) {

            String key = (String)it.next();
            try {
                log.put(key, jsonData.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        }

        switch (type) {
            case TYPE_GAME_LOG:
                try {
                    log.put("I_GameCode", ConfigurationImpl.getInstance().getGameCode());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
                break;

            case TYPE_PLATFORM_LOG:
                try {
                    log.put("I_GameCode", "netmarbles");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
                break;

            default:

                Log.w(TAG, "unknown log type");
                return null;
        }

        return log;
    }

    /**
     * Unlike the full log, holds only the incoming fields plus three stamps: local time as text
     * with milliseconds, the millisecond timestamp, and a unique I_LogKey.
     */
    private JSONObject makeDietLog(int type, JSONObject jsonData) {

        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
        String timeStamp = sdf.format(Calendar.getInstance().getTime());
        // A UUID string has 36 characters; removing its 4 hyphens leaves a 32-character lowercase
        // hex key.
        String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ENGLISH);
        JSONObject log = new JSONObject();
        Iterator it = jsonData.keys();

        while (it.hasNext()) {

            String key = (String)it.next();
            try {
                log.put(key, jsonData.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        try {
            log.put("I_Now", timeStamp);
            log.put("I_NMTimestamp", Utils.getCurrentTimeMillis());
            log.put("I_LogKey", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return log;
    }

    /**
     * Only DIET uses a per-type key from CommonLogManager. Every other state, and an unknown type,
     * falls back to "origin".
     */
    private String getLogContextKey(int state, int type) {

        String result;

        switch (state) {
            case STATE_ORIGIN:
                result = DEFAULT_LOG_CONTEXT_KEY;
                break;

            case STATE_INIT:
                result = DEFAULT_LOG_CONTEXT_KEY;
                break;

            case STATE_DIET:
                if (type == TYPE_GAME_LOG) {
                    result = CommonLogManager.getInstance().getGameLogContextKey();
                } else if (type == TYPE_PLATFORM_LOG) {
                    result = CommonLogManager.getInstance().getPlatformLogContextKey();
                } else {
                    Log.w(TAG, "unknown log type");
                    result = DEFAULT_LOG_CONTEXT_KEY;
                }
                break;

            default:
                result = DEFAULT_LOG_CONTEXT_KEY;
                Log.w(TAG, "unknown log state");
        }

        return result;
    }

    /**
     * Each log is sent as a one-element array, the same shape that retries and reprocessing use.
     */
    private void doExecuteLog(int state, String key, JSONObject log) {

        if (log == null) {

            Log.w(TAG, "logData is null");
            return;
        }

        JSONArray logDataList = new JSONArray();
        logDataList.put(log);

        switch (state) {
            case STATE_INIT:
                reprocessLog(key, logDataList);
                break;

            case STATE_DIET:
                sendLogListToServer(key, logDataList);
                break;

            case STATE_ORIGIN:
                sendLogListToServer(key, logDataList);
                break;

            default:
                Log.w(TAG, "unknown log state");
        }
    }

    /**
     * Wraps the logs in an envelope whose id fields are zero, with the player id, the request
     * time, and the log array under I_LogDes. An empty or null list is rejected before any request
     * is made.
     */
    void sendLogListToServer(final String key, final JSONArray logDataList) {

        if (logDataList == null || logDataList.length() == 0) {

            Log.e(TAG, "logDataList is null or empty");
            return;
        }

        JSONObject param = new JSONObject();
        try {
            param.put("I_LogId", 0);
            param.put("I_LogDetailId", 0);
            param.put("I_PCSeq", 0);
            param.put("I_PID", SessionImpl.getInstance().getPlayerID());
            param.put("I_GameCode", "netmarbles");
            param.put("I_ConnectIP", "0");

            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            String requestTime = sdf.format(Calendar.getInstance().getTime());
            param.put("I_RequestTime", requestTime);
            param.put("I_LogDes", logDataList);

            // key must not be null, because equals is called on it.
            if (!key.equals(DEFAULT_LOG_CONTEXT_KEY)) {
                param.put(LOG_CONTEXT_KEY, key);
            }
        } catch (JSONException e) {
            // A JSON error is only printed, and the envelope is still sent with whatever fields
            // were set before the failure.
            e.printStackTrace();
        }

        // The callback's code becomes each retried entry's I_RetryReason. A failure always
        // re-queues through reprocessLog with the original key.
        sendLog(param, new SendLogDataListener() {

            @Override
            public void onSend(boolean success, final String code) {

                if (success) {
                    Log.d(TAG, "Send log success");
                } else {

                    Log.d(TAG, "Send log failed. add fail log");
                    JSONArray dataList = getRetryLogDataList(logDataList, code);
                    reprocessLog(key, dataList);
                }
            }
        });
    }

    private interface SendLogDataListener {

        void onSend(boolean success, final String code);
    }

    private void sendLog(final JSONObject logData, final SendLogDataListener listener) {

        String url = LogConfiguration.getLogUrl();
        // With no log URL, failure is reported at once as "unavailableNetwork" and no request is
        // made.
        if (url == null) {
            listener.onSend(false, "unavailableNetwork");
            return;
        }

        // Send Log
        HttpAsyncTask httpConnector = new HttpAsyncTask(url + "/", "POST");
        // The body is the plain string "body=" followed by the JSON, gzip-compressed to match the
        // Content-Encoding header. The JSON is not URL-encoded despite the form content type.
        httpConnector.addHeader("Content-Encoding", "gzip");
        httpConnector.addHeader("Content-type", "application/x-www-form-urlencoded");
        httpConnector.setRetryCount(2);
        httpConnector.setRetryMultiplier(2.0f);

        String strSource = "body=" + logData.toString();

        StringBuffer log = new StringBuffer();
        log.append("Request sendGameLog\n");
        log.append("body : ");
        log.append(strSource);

        Log.v(TAG, log.toString());

        httpConnector.execute(encodeToGZip(strSource), new HttpAsyncTask.HttpAsyncTaskListener() {

            @Override
            public void onReceive(Result result, String content) {

                if (result.isSuccess()) {

                    if (TextUtils.isEmpty(content)) {
                        // add fail log
                        listener.onSend(false, "responseNull");
                        return;
                    }

                    // Accepts the reply with or without JSON quotes, so both OK and "OK" count as
                    // delivered.
                    if (content.equals("\"OK\"") || content.equals("OK")) {

                        listener.onSend(true, null);

                    } else if (content.equals("\"RETRY\"") || content.equals("RETRY")) {

                        listener.onSend(false, "responseRetry");

                    } else {

                        Log.w(TAG, "Unexpected result : " + content);
                        // Any other non-empty reply is logged and reported as delivered, so those
                        // logs are not queued for retry.
                        listener.onSend(true, null);
                    }
                } else {

                    // Failure codes are chosen in order: a nonzero HTTP status as its number (for
                    // example a 503 reply gives "503"), then "timeout", and otherwise
                    // "unavailableNetwork".
                    if (result.getHttpStatusCode() != 0) {

                        listener.onSend(false, Integer.toString(result.getHttpStatusCode()));

                    } else if (result.getCode() == Result.TIMEOUT) {

                        listener.onSend(false, "timeout");

                    } else {

                        listener.onSend(false, "unavailableNetwork");
                    }
                }
            }
        });
    }

    /**
     * A null list gives an empty array, and an empty or null code returns the list unchanged.
     * Otherwise each entry is copied through a string round trip, so the originals are not
     * modified. An entry without I_RetryCount gets 1; an entry at 1 retried for "timeout" becomes
     * 2 with reason "timeout". Entries that fail to parse are skipped.
     */
    private JSONArray getRetryLogDataList(JSONArray list, final String code) {

        JSONArray dataList;
        if (list == null) {

            dataList = new JSONArray();

        } else if (TextUtils.isEmpty(code)) {

            dataList = list;

        } else {

            dataList = new JSONArray();
            for (int i=0; i<list.length(); i++) {
                try {
                    JSONObject object = list.getJSONObject(i);
                    JSONObject logData = new JSONObject(object.toString());

                    int count = 1;
                    if (logData.has("I_RetryCount")) {
                        count = (Integer) logData.get("I_RetryCount") + 1;
                    }

                    logData.put("I_RetryCount", count);
                    logData.put("I_RetryReason", code);
                    dataList.put(logData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return dataList;
    }

    /**
     * The stream is closed in finally before toByteArray, because closing writes the gzip trailer.
     * If writing fails, whatever bytes were written so far are returned.
     */
    private byte[] encodeToGZip(String source) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gos = null;
        try {
            gos = new GZIPOutputStream(baos);
            gos.write(source.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (gos != null) {
                try {
                    gos.close();
                } catch (IOException e) {
                }
            }
        }
        return baos.toByteArray();
    }
}
