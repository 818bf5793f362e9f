package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

/**
 * Stand-in for the ironSource (LevelPlay) mediation SDK's rewarded video, with no ad network behind it:
 * after init a video is available; showRewardedVideo opens it, and after it has played (one second, on the
 * main thread) rewards and closes it through the listener; the next one is available again. A show before
 * init or while the activity is paused fails.
 */
public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO }

    private static LevelPlayRewardedVideoListener listener;
    private static String appKey;
    private static boolean paused;

    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener l) {
        listener = l;
    }

    public static void init(Activity activity, String key, AD_UNIT... units) {
        appKey = key;
        if (listener != null) listener.onAdAvailable(new AdInfo());
    }

    public static boolean isRewardedVideoAvailable() {
        return appKey != null;
    }

    /** The id the ad network would send back with its server-to-server reward; nothing to send here. */
    public static void setDynamicUserId(String id) {
    }

    public static void showRewardedVideo(String placementName) {
        AdInfo info = new AdInfo();
        if (appKey == null || paused) {
            listener.onAdShowFailed(new IronSourceError(appKey == null ? "No ads to show" : "Activity paused"), info);
            return;
        }
        LevelPlayRewardedVideoListener shown = listener;
        shown.onAdOpened(info);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            shown.onAdRewarded(new Placement(), info);
            shown.onAdClosed(info);
        }, 1000);
    }

    public static void onResume(Activity activity) {
        paused = false;
    }

    public static void onPause(Activity activity) {
        paused = true;
    }
}
