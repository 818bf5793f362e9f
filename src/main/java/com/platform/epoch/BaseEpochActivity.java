/*
 * Unity player activity that records itself as a static context and forwards pause, resume and
 * activity results to the shared EpochWebView instance.
 */
package com.platform.epoch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.unity3d.player.UnityPlayerActivity;

public class BaseEpochActivity extends UnityPlayerActivity {
    protected static final String TAG = "EpochCoreActivity";
    protected static final String Version = "Version_1.0.0";
    protected static Context context;

    public static Context GetContext() { return context; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FEATURE_NO_TITLE has to be requested before super.onCreate sets up the content view.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // context holds the most recently created activity, so GetContext returns null until the
        // first onCreate has run.
        context = this;
        Log.i(TAG, "EpochCoreActivity Version :: " + Version);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EpochWebView.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EpochWebView.getInstance().onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results reach the web view only while it is showing, and Unity's own handler still runs
        // afterward in every case.
        if(EpochWebView.getInstance().isShowing()){
            EpochWebView.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
