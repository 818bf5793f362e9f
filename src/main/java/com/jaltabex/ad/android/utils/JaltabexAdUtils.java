/*
 * Picks the ad server base URL from two values in the private "baseInfo" preferences. The
 * publisher key chooses between the Holdem server family and the Poker/GoStop family, and the mode
 * chooses production, QA or test within that family.
 */
package com.jaltabex.ad.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class JaltabexAdUtils{
    public static final String PREF_KEY_PUB_KEY = "pub-key";
    public static final String PUB_KEY_VIDEO_CHARGE_STATION_HOLDEM = "holdem-vaos";
    /** The test servers (any mode but "prod" and "qa"); the tests point them at the stand-in server. */
    public static String testServerUrl = "http://203.0.113.27:7721";
    public static String holdemTestServerUrl = "http://203.0.113.27:7741";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("baseInfo", Context.MODE_PRIVATE);
    }

    public static String getPubKey(Context context) {
        return getSharedPreferences(context).getString(PREF_KEY_PUB_KEY, null);
    }

    public static boolean isHoldem(Context context) {
        return PUB_KEY_VIDEO_CHARGE_STATION_HOLDEM.equals(getPubKey(context));
    }

    /**
     * E.g. pub-key "holdem-vaos" with mode "qa" yields the Holdem QA URL, while a missing pub-key
     * (null) takes the Poker/GoStop branch.
     */
    public static String getJaltabexMobileBaseUrl(Context context) {
        String pubKey = getPubKey(context);
        String mode = getMode(context);

        if (PUB_KEY_VIDEO_CHARGE_STATION_HOLDEM.equals(pubKey)) { // for Holdem
            return getHoldemBaseUrl(mode);
        } else { // for Poker, GoStop
            return getPokerGostopBaseUrl(mode);
        }
    }

    public static String getMode(Context context) {
        // Defaults to "local" when unset, which matches neither "prod" nor "qa" and so selects the
        // test URLs.
        return getSharedPreferences(context).getString("mode", "local");
    }

    public static boolean isTestMode(Context context) {
        // Also true for "qa"; only the exact string "prod" counts as production.
        return !"prod".equals(getMode(context));
    }

    private static String getPokerGostopBaseUrl(String mode) {
        if("prod".equals(mode))
            return "https://ad.adserver.example:7721"; // real server
        else if("qa".equals(mode))
            return "https://qad.adserver.example:7721";
        else {
            // Read at call time, so reassigning the public static field redirects every later
            // call.
            return testServerUrl; // test server
        }
    }

    private static String getHoldemBaseUrl(String mode) {
        if("prod".equals(mode))
            return "https://wplad.adserver.example:7741"; // real server
        else if ("qa".equals(mode))
            return "https://qwplad.adserver.example:7741";
        else
            return holdemTestServerUrl;
    }

}
