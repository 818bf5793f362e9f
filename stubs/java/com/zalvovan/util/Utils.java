package com.zalvovan.util;

import android.content.Context;

/** Stand-in for the Zalvovan platform SDK's helpers (the SDK cannot be had): time and resources by name. */
public class Utils {
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return getResourceId(context, "string", name);
    }
}
