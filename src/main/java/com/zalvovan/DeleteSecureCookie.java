/*
 * Expires two secure cookies in the WebView cookie store for four URLs, two hosts each written
 * with and without a leading dot, by overwriting each cookie with an empty value and an expiry
 * date in the past.
 */
package com.zalvovan;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class DeleteSecureCookie {

    public static void delete(Context ctx)
    {
        clearSecureCookie(ctx, "https://publisher.example");
        clearSecureCookie(ctx, "https://.publisher.example");
        clearSecureCookie(ctx, "https://publisher-alt.example");
        clearSecureCookie(ctx, "https://.publisher-alt.example");
    }

    private static void clearSecureCookie( Context context, String url ) {
        if (context == null) {
            Log.e("Log", "context is null");
            return;
        }
        // Before Lollipop the CookieSyncManager must exist and sync around the change; from
        // Lollipop on, flush alone persists it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context).startSync();
        }

        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);

        try {
            // An expiry that has already passed makes the store treat the cookie as expired.
            manager.setCookie(url, "SecureToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC; Secure;");
            manager.setCookie(url, "NM_SecureToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC; Secure;");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                manager.removeExpiredCookie();
            } else {
                manager.flush();
            }
        } catch (Exception e) {
            // Failures are only printed, so delete goes on with the remaining URLs.
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        }
    }
}
