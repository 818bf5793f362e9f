package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

/**
 * Stand-in for the ironSource (LevelPlay) mediation SDK's rewarded video, with no ad network behind it:
 * after init a video is available; showRewardedVideo plays it at once (opened, rewarded, closed) through
 * the listener, and the next one is available again. A show while the activity is paused fails.
 */
public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO }

    private static LevelPlayRewardedVideoListener listener;
    private static String appKey;
    private static String userId;
    private static boolean paused;

    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener l) {
        listener = l;
    }

    public static void init(Activity activity, String key, AD_UNIT... units) {
        appKey = key;
        if (listener != null) listener.onAdAvailable(new AdInfo(AD_UNIT.REWARDED_VIDEO.name()));
    }

    public static boolean isRewardedVideoAvailable() {
        return appKey != null;
    }

    public static void setDynamicUserId(String id) {
        userId = id;
    }

    public static void showRewardedVideo(String placementName) {
        AdInfo info = new AdInfo(AD_UNIT.REWARDED_VIDEO.name());
        if (appKey == null || paused) {
            listener.onAdShowFailed(new IronSourceError(509, appKey == null ? "No ads to show" : "Activity paused"), info);
            return;
        }
        Placement placement = new Placement(placementName == null ? "DefaultRewardedVideo" : placementName);
        listener.onAdOpened(info);
        listener.onAdRewarded(placement, info);
        listener.onAdClosed(info);
    }

    public static void onResume(Activity activity) {
        paused = false;
    }

    public static void onPause(Activity activity) {
        paused = true;
    }

    /** The state a fresh app starts with (no init, no listener). */
    public static void reset() {
        listener = null;
        appKey = userId = null;
        paused = false;
    }
}
