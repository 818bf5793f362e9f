package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player (the engine is not rebuilt): it keeps the activity that
 * Unity runs in and, in place of delivering a message to a C# object, logs "object.method(message)"
 * under the tag "Unity", where runs and tests read it.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + "(" + message + ")");
    }
}
