/*
 * A single shared instance that reads and writes long and boolean values in the private preference
 * file "eltetec_offerwall". It holds no state of its own; each call opens the file through the
 * Context it is given.
 */
package com.eltetec.offerwall.utils.preference;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's stored values (terms agreement, popup date), in one preference file. */
public class PreferenceManager2 {
    private static final PreferenceManager2 instance = new PreferenceManager2();

    public static PreferenceManager2 getInstance() {
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        // Android caches SharedPreferences per name within a process, so reopening the file on
        // each call returns the same object.
        return context.getSharedPreferences("eltetec_offerwall", Context.MODE_PRIVATE);
    }

    public long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public void putLong(Context context, String key, long value) {
        // apply() writes to disk in the background. A read right afterwards sees the new value
        // from memory, but a crash before the write finishes can lose it.
        prefs(context).edit().putLong(key, value).apply();
    }

    public boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
