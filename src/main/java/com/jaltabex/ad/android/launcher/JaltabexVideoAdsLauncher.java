package com.jaltabex.ad.android.launcher;

import android.app.Activity;
import android.content.Intent;

import com.jaltabex.ad.android.InitChargeStation;
import com.jaltabex.ad.android.JaltabexMovieAdActivity;

public class JaltabexVideoAdsLauncher {

    /**
     * 동영상 광고화면 실행
     */
    public static void StartVideoAd(Activity activity, String mode) {

        // Same order as JaltabexAdLauncher: register first, then start. Only the mode extra is
        // passed.
        InitChargeStation.registerBroadcastReceiver(activity);

        Intent startIntent = new Intent(activity, JaltabexMovieAdActivity.class);
        startIntent.putExtra("mode", mode);
        activity.startActivity(startIntent);
    }
}
