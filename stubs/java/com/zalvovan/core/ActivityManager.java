package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

/**
 * Stand-in for the Zalvovan platform SDK's activity tracker (the SDK cannot be had): the SDK runs
 * in the game's Unity activity.
 */
public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();

    public static ActivityManager getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    public Context getApplicationContext() {
        Activity activity = getActivity();
        return activity == null ? null : activity.getApplicationContext();
    }
}
