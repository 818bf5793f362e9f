package com.zalvovan;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Zalvovan platform SDK's PC authentication (the SDK cannot be had): once the
 * session is up, the platform server vouches for its player and game token and gives a public
 * token; the listener (if any) gets the Result, the player ID and that token.
 */
public class ZalvovanPC {
    public interface AuthenticateListener {
        void onAuthenticated(Result result, String playerID, String publicToken);
    }

    public static void authenticate(final AuthenticateListener listener) {
        final SessionImpl session = SessionImpl.getInstance();
        if (session.getStatus() != SessionStatus.INITIALIZED) {
            session.getQueue().add(new Runnable() {
                @Override
                public void run() {
                    if (session.getStatus() == SessionStatus.INITIALIZED) {
                        authenticate(listener);
                    } else if (listener != null) {
                        listener.onAuthenticated(new Result(Result.NOT_INITIALIZED, "session is not initialized"), null, null);
                    }
                }
            });
            session.initialize();
            return;
        }

        String body = "playerID=" + URLEncoder.encode(session.getPlayerID(), StandardCharsets.UTF_8)
                + "&gameToken=" + URLEncoder.encode(session.getGameToken(), StandardCharsets.UTF_8);
        HttpAsyncTask task = new HttpAsyncTask(ConfigurationImpl.getInstance().getServerUrl() + "/authenticate", "POST");
        task.addHeader("Content-Type", "application/x-www-form-urlencoded");
        task.execute(body.getBytes(StandardCharsets.UTF_8), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String content) {
                if (listener == null) {
                    return;
                }
                String playerID = null;
                String publicToken = null;
                if (result.isSuccess()) {
                    try {
                        JSONObject answer = new JSONObject(content);
                        playerID = answer.getString("playerID");
                        publicToken = answer.getString("publicToken");
                    } catch (JSONException e) {
                        result = new Result(Result.JSON_ERROR, "bad answer: " + e);
                    }
                }
                listener.onAuthenticated(result, playerID, publicToken);
            }
        });
    }
}
