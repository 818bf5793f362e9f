package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.UIView;

/**
 * Stand-in for the Zalvovan platform SDK's UI plug-in interface (the SDK cannot be had): what the
 * host calls on a plug-in that shows views, passing on the activity's and the session's events.
 */
public interface IUIView {
    void setLocation(int start, int end);

    void show(int location, UIView.UIViewListener listener);

    void close();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration configuration);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onCreatedSession();

    void onInitializedSession();

    void onSignedSession();

    void onUpdatedSession(int code);
}
