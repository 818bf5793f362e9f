package com.eltetec.offerwall.utils.image.util;

import android.content.Context;

public class DimenUtils {
    /** dp in pixels of this screen. */
    public static int calculateSize(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
}
