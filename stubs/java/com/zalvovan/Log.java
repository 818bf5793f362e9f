package com.zalvovan;

/**
 * Stand-in for the Zalvovan platform SDK's log facade (the SDK cannot be had): writes to
 * android.util.Log under the caller's tag.
 */
public class Log {
    public static void v(String tag, String msg) {
        android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void APICalled(String header, String msg) {
        android.util.Log.d("API", header + " called: " + msg);
    }

    public static void APIReturn(String header, String msg) {
        android.util.Log.d("API", header + " returns: " + msg);
    }

    public static void APICallback(String header, String msg) {
        android.util.Log.d("API", header + " callback: " + msg);
    }
}
