/*
 * Opens JaltabexChargeStationActivity from the calling activity, first registering the shared
 * broadcast receiver through InitChargeStation, then passing the mode, ids, user number, gender
 * and age as intent extras under the same key names as the parameters.
 */
package com.jaltabex.ad.android.launcher;

import android.app.Activity;
import android.content.Intent;

import com.jaltabex.ad.android.InitChargeStation;
import com.jaltabex.ad.android.JaltabexChargeStationActivity;

public class JaltabexAdLauncher {

    /**
     * 위죠이 광고화면 실행
     */
    public static void StartJaltabexAd(Activity activity, String mode, String chargeStationId, String cn, String usn, String gender, int age) {

        // Registration happens before startActivity, so the receiver is in place when the new
        // screen starts.
        InitChargeStation.registerBroadcastReceiver(activity);

        Intent startIntent = new Intent(activity, JaltabexChargeStationActivity.class);
        startIntent.putExtra("mode", mode);
        startIntent.putExtra("chargeStationId", chargeStationId);
        startIntent.putExtra("cn", cn);
        startIntent.putExtra("usn", usn);
        startIntent.putExtra("gender", gender);
        // age is the only extra put as an int; the others are Strings, so the receiving screen
        // must read it as an int.
        startIntent.putExtra("age", age);
        activity.startActivity(startIntent);
    }
}
