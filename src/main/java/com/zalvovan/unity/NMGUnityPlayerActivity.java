package com.zalvovan.unity;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The Unity player activity that the platform's Unity games extend: as Unity's activity it is
 * UnityPlayer.currentActivity, the activity core.ActivityManager hands the plug-ins.
 */
public class NMGUnityPlayerActivity extends UnityPlayerActivity {
}
