/*
 * Identifies the app and user to the server and carries the device's details. The keys are fixed
 * at construction, initialize fills the model, OS release, package, locale and Android ID, and the
 * battery setters fill the rest. toParams builds a fresh map on each call, so callers add their
 * own entries (adKey, type) without touching other requests. Until initialize and the battery
 * setters run, those entries are put with null values.
 */
package com.eltetec.offerwall.data;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.eltetec.offerwall.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The app key, user key, the device data that the server requests carry, and the settings. */
public class UserInfo implements Serializable {
    private final String appKey;
    private final String userKey;
    /**
     * One config per user, created here and reached only through getOfferwallConfig, so settings
     * changed on it travel with this object when it is serialized into an intent.
     */
    private final OfferwallConfig config = new OfferwallConfig();
    private String model, osVersion, packageName, language, country, androidId;
    private String batteryInfo, plugType, batteryPresent;

    public UserInfo(String appKey, String userKey) {
        this.appKey = appKey;
        this.userKey = userKey;
    }

    /** Gathers the device data and the theme colour. */
    public void initialize(Context context) {
        model = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        packageName = context.getPackageName();
        // The locale is read once, at initialize; a later locale change is seen only if initialize
        // runs again.
        language = Locale.getDefault().getLanguage();
        country = Locale.getDefault().getCountry();
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Resolves the packaged colour resource to an ARGB int, which the offerwall header and the
        // history rows use.
        config.setThemeColor(context.getResources().getColor(R.color.eltetec_theme_color));
    }

    public String getAppKey() {
        return appKey;
    }

    public String getUserKey() {
        return userKey;
    }

    public OfferwallConfig getOfferwallConfig() {
        return config;
    }

    public void setBatteryInfo(String batteryInfo) {
        this.batteryInfo = batteryInfo;
    }

    public void setPlugType(String plugType) {
        this.plugType = plugType;
    }

    public void setBatteryPresent(String batteryPresent) {
        this.batteryPresent = batteryPresent;
    }

    /** The keys and device data, as the parameters of a server request. */
    public Map<String, String> toParams() {
        // A new HashMap on each call; the caller owns it and may add to it.
        Map<String, String> params = new HashMap<>();
        params.put("appKey", appKey);
        params.put("userKey", userKey);
        params.put("model", model);
        params.put("os", osVersion);
        params.put("package", packageName);
        params.put("language", language);
        params.put("country", country);
        params.put("androidId", androidId);
        params.put("battery", batteryInfo);
        params.put("plugType", plugType);
        params.put("batteryPresent", batteryPresent);
        return params;
    }
}
