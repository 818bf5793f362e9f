/*
 * Builds each request address from a base and key/value query pairs and runs it with
 * HttpAsyncTask. The three request methods send a GET with no body and hand the outcome to the
 * caller's listener. registerLBSAgreement sends a POST with an empty body and handles the answer
 * itself, saving the player's server-side agreement flag when the server accepts.
 */
package com.zalvovan.uiview.tos;

import android.net.Uri;

import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/** The terms of service's calls to the platform server: COPPA status, buy-limit level, location agreement. */
public class TosNetwork {

    /**
     * params alternate key and value: address("B", "playerId", "p", "gameCode", "g") gives
     * B?playerId=p&gameCode=g, with the values encoded by Uri.Builder.
     */
    private static String address(String base, String... params) {
        Uri.Builder uri = Uri.parse(base).buildUpon();
        for (int i = 0; i < params.length; i += 2) {
            uri.appendQueryParameter(params[i], params[i + 1]);
        }
        return uri.build().toString();
    }

    public static void requestCoppaStatus(String baseUrl, String playerId, String gameCode, HttpAsyncTask.HttpAsyncTaskListener listener) {
        new HttpAsyncTask(address(baseUrl + "/coppa/status", "playerId", playerId, "gameCode", gameCode), "GET").execute(null, listener);
    }

    public static void requestBuyLimitLevel(String baseUrl, String playerId, String gameCode, HttpAsyncTask.HttpAsyncTaskListener listener) {
        new HttpAsyncTask(address(baseUrl + "/buylimit/level", "playerId", playerId, "gameCode", gameCode), "GET").execute(null, listener);
    }

    public static void requestLBSAgreement(String agreementUrl, String playerId, String gameCode, String gameToken,
                                           HttpAsyncTask.HttpAsyncTaskListener listener) {
        new HttpAsyncTask(address(agreementUrl, "playerId", playerId, "gameCode", gameCode, "gameToken", gameToken), "GET")
                .execute(null, listener);
    }

    /** Tells the server of an agreement given on this device; once it is known there, that is kept too. */
    public static void registerLBSAgreement(String agreementUrl, final String playerId, String gameCode, String gameToken) {
        HttpAsyncTask task = new HttpAsyncTask(address(agreementUrl, "playerId", playerId, "gameCode", gameCode, "gameToken", gameToken), "POST");
        task.execute(new byte[0], new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String content) {
                try {
                    // Saved only when the call succeeded and the JSON body has errorCode 0; a
                    // missing errorCode counts as -1, and a body that is not JSON prints its stack
                    // trace and saves nothing.
                    if (result.isSuccess() && new JSONObject(content).optInt("errorCode", -1) == 0) {
                        // No context is passed in, so the application context is taken from
                        // ActivityManager when the answer arrives.
                        TosDataManager.setServerLBSAgreement(ActivityManager.getInstance().getApplicationContext(), playerId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
