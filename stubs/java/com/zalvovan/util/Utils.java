package com.zalvovan.util;

/** Stand-in for the Zalvovan platform SDK's helpers (the SDK cannot be had). */
public class Utils {
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
