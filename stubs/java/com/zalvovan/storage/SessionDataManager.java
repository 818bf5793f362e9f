package com.zalvovan.storage;

import android.content.Context;

/**
 * Stand-in for the Zalvovan platform SDK's session storage (the SDK cannot be had): whether a
 * player has agreed to the terms of service, kept in the app's preferences.
 */
public class SessionDataManager {
    private static final String PREFERENCES = "zalvovan_session";

    public static boolean getAgreeTermsOfService(Context context, String playerId) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("agreeTermsOfService_" + playerId, false);
    }

    public static void setAgreeTermsOfService(Context context, String playerId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("agreeTermsOfService_" + playerId, true).apply();
    }
}
