/*
 * Reads and writes per-player values in one private preferences file, each key built from a fixed
 * name, an underscore and the player ID, so several players on one device keep separate values.
 * Getters return fixed defaults for keys never written. The COPPA setters save with commit and
 * return its result; the other setters use apply and return nothing.
 */
package com.zalvovan.uiview.tos;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The terms of service's own data, kept per player in the app's preferences: COPPA status and age,
 * buy-limit level and expiry, the location agreement (on this device and known to the server),
 * and the plug-in version that last ran.
 */
public class TosDataManager {
    /**
     * Every method fetches this file again through preferences, so the class itself holds no
     * state.
     */
    private static final String PREFERENCES = "zalvovan_tos";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** 1 (COPPA_STATUS.NONE) until a status is saved. */
    public static int getCoppaStatus(Context context, String playerId) {
        return preferences(context).getInt("coppaStatus_" + playerId, 1);
    }

    public static boolean setCoppaStatus(Context context, String playerId, int status) {
        // commit writes synchronously and returns whether the write succeeded, so callers can
        // check it.
        return preferences(context).edit().putInt("coppaStatus_" + playerId, status).commit();
    }

    public static int getCoppaAge(Context context, String playerId) {
        // 0 until an age is saved.
        return preferences(context).getInt("coppaAge_" + playerId, 0);
    }

    public static boolean setCoppaAge(Context context, String playerId, int age) {
        return preferences(context).edit().putInt("coppaAge_" + playerId, age).commit();
    }

    /** -10 (not fetched yet) until a level is saved. */
    public static int getBuyLimitLevel(Context context, String playerId) {
        return preferences(context).getInt("buyLimitLevel_" + playerId, -10);
    }

    public static void setBuyLimitLevel(Context context, String playerId, int level) {
        // apply queues the write and returns at once, so a failed write is not reported to the
        // caller.
        preferences(context).edit().putInt("buyLimitLevel_" + playerId, level).apply();
    }

    public static long getBuyLimitExpire(Context context, String playerId) {
        // -1 until an expiry is saved.
        return preferences(context).getLong("buyLimitExpire_" + playerId, -1);
    }

    public static void setBuyLimitExpire(Context context, String playerId, long expire) {
        preferences(context).edit().putLong("buyLimitExpire_" + playerId, expire).apply();
    }

    public static boolean getLocalLBSAgreement(Context context, String playerId) {
        return preferences(context).getBoolean("localLBSAgreement_" + playerId, false);
    }

    public static void setLocalLBSAgreement(Context context, String playerId) {
        // Only ever sets the flag to true; no method here clears it.
        preferences(context).edit().putBoolean("localLBSAgreement_" + playerId, true).apply();
    }

    public static boolean getServerLBSAgreement(Context context, String playerId) {
        // Set by TosNetwork.registerLBSAgreement once the server confirms the agreement.
        return preferences(context).getBoolean("serverLBSAgreement_" + playerId, false);
    }

    public static void setServerLBSAgreement(Context context, String playerId) {
        preferences(context).edit().putBoolean("serverLBSAgreement_" + playerId, true).apply();
    }

    public static String getVersion(Context context) {
        // The version key carries no player ID, so one value serves every player on the device.
        return preferences(context).getString("version", "");
    }

    public static void setVersion(Context context, String version) {
        preferences(context).edit().putString("version", version).apply();
    }
}
