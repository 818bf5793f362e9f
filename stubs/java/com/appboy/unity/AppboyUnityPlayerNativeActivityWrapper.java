package com.appboy.unity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Appboy (Braze) Unity wrapper (a vendor SDK file, not served): it follows the
 * activity's life (a session is open from start to stop, in-app messages are shown while resumed)
 * and logs, under the tag "Appboy", what it would report: the session and the in-app message
 * events, each with the message Unity hands it (a JSON object).
 */
public class AppboyUnityPlayerNativeActivityWrapper {
    private static final String TAG = "Appboy";

    public void onCreateCalled(Activity activity) { Log.i(TAG, "created " + activity.getLocalClassName()); }
    public void onStartCalled(Activity activity) { Log.i(TAG, "session opened"); }
    public void onResumeCalled(Activity activity) { Log.i(TAG, "in-app messages shown"); }
    public void onPauseCalled(Activity activity) { Log.i(TAG, "in-app messages held"); }
    public void onStopCalled(Activity activity) { Log.i(TAG, "session closed"); }

    public void onNewIntentCalled(Intent intent, Activity activity) { Log.i(TAG, "new intent " + intent.getAction()); }

    public void logInAppMessageClick(String messageJSONString, Activity activity) {
        logInAppMessage("click", messageJSONString);
    }

    public void logInAppMessageButtonClick(String messageJSONString, int buttonId, Activity activity) {
        logInAppMessage("button " + buttonId + " click", messageJSONString);
    }

    public void logInAppMessageImpression(String messageJSONString, Activity activity) {
        logInAppMessage("impression", messageJSONString);
    }

    private static void logInAppMessage(String event, String messageJSONString) {
        try {
            Log.i(TAG, "in-app message " + event + " " + new JSONObject(messageJSONString));
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, "in-app message " + event + " not logged: " + e);
        }
    }
}
