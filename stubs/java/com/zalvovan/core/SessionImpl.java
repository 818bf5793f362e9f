package com.zalvovan.core;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.log.impl.LogManager;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the Zalvovan platform SDK's session (the SDK cannot be had): initialize() fetches
 * the session (player ID, game token, country codes, URL constants) from the platform server, then
 * runs the callbacks queued while waiting, on the main thread.
 */
public class SessionImpl extends Session {
    private static final String TAG = "SessionImpl";
    private static final SessionImpl instance = new SessionImpl();

    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private final Map<String, String> urls = new ConcurrentHashMap<>();
    private volatile SessionStatus status = SessionStatus.NONE;
    private String playerID;
    private String gameToken;
    private String countryCode;
    private String joinedCountryCode;

    public static SessionImpl getInstance() {
        return instance;
    }

    public Queue<Runnable> getQueue() {
        return queue;
    }

    public SessionStatus getStatus() {
        return status;
    }

    @Override
    public String getPlayerID() {
        return playerID;
    }

    public String getGameToken() {
        return gameToken;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getJoinedCountryCode() {
        return joinedCountryCode;
    }

    public String getUrl(String key) {
        return urls.get(key);
    }

    /** Forgets the session and its player (the host's sign-out); the next initialize() signs in a new player. */
    public void signOut() {
        status = SessionStatus.NONE;
        playerID = null;
        gameToken = null;
    }

    public void initialize() {
        if (status != SessionStatus.NONE) {
            return;
        }
        status = SessionStatus.INITIALIZING;

        String body = "gameCode=" + URLEncoder.encode(ConfigurationImpl.getInstance().getGameCode(), StandardCharsets.UTF_8)
                + (playerID == null ? "" : "&playerID=" + URLEncoder.encode(playerID, StandardCharsets.UTF_8));
        HttpAsyncTask task = new HttpAsyncTask(ConfigurationImpl.getInstance().getServerUrl() + "/session", "POST");
        task.addHeader("Content-Type", "application/x-www-form-urlencoded");
        task.execute(body.getBytes(StandardCharsets.UTF_8), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String content) {
                status = result.isSuccess() && signIn(content) ? SessionStatus.INITIALIZED : SessionStatus.NONE;
                Log.d(TAG, "session " + status + " " + result);
                if (status == SessionStatus.INITIALIZED) {
                    // The core hands the log kit its states from the session and lets it send what it held.
                    LogManager.getInstance().changeGameLogState(Integer.parseInt(urls.get("gameLogState")));
                    LogManager.getInstance().changePlatformLogState(Integer.parseInt(urls.get("platformLogState")));
                    LogManager.getInstance().startReprocessLog();
                }
                for (Runnable callback; (callback = queue.poll()) != null; ) {
                    callback.run();
                }
            }
        });
    }

    private boolean signIn(String content) {
        try {
            JSONObject session = new JSONObject(content);
            JSONObject constants = session.getJSONObject("constants");
            for (Iterator<String> keys = constants.keys(); keys.hasNext(); ) {
                String key = keys.next();
                urls.put(key, constants.getString(key));
            }
            playerID = session.getString("playerID");
            gameToken = session.getString("gameToken");
            countryCode = session.getString("countryCode");
            joinedCountryCode = session.getString("joinedCountryCode");
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "bad session: " + e);
            return false;
        }
    }
}
