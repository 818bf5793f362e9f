package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Tencent's GCloud voice engine (a vendor SDK file, not served): there is no voice
 * service here; init logs, under the tag "GCloudVoice", the app and the activity it is set up for.
 */
public class GCloudVoiceEngine {
    private static final GCloudVoiceEngine instance = new GCloudVoiceEngine();

    public static GCloudVoiceEngine getInstance() {
        return instance;
    }

    public void init(Context context, Activity activity) {
        Log.i("GCloudVoice", "init " + context.getPackageName() + " " + activity.getLocalClassName());
    }
}
