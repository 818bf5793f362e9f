package com.zalvovan.push.impl;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Stand-in for the Zalvovan platform SDK's push kit (the SDK cannot be had): the registration ID is
 * the device's FCM registration token (null while Firebase cannot give one).
 */
public class PushImpl {
    private static final PushImpl instance = new PushImpl();

    public static PushImpl getInstance() {
        return instance;
    }

    public String getRegistrationId() {
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        return token.isSuccessful() ? token.getResult() : null;
    }
}
