/*
 * Thin wrappers over android.util.Log at the error, info and debug levels.
 */
package com.eltetec.offerwall.utils.log;

import android.util.Log;

/** The SDK's log calls, on android.util.Log. */
public class Logger {
    public static void error(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.e(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
