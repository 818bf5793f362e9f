/*
 * Checks that DeleteSecureCookie.delete clears the SecureToken and NM_SecureToken cookies on four
 * host URLs, both the plain host and its leading-dot form, while an unrelated cookie set on each
 * host survives.
 */
package com.zalvovan;

import static org.junit.Assert.*;

import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeleteSecureCookieTest {
    @Test
    public void deleteExpiresBothTokensForTheFourHosts() {
        String[] hosts = {"https://publisher.example", "https://.publisher.example",
                "https://publisher-alt.example", "https://.publisher-alt.example"};
        CookieManager cookies = CookieManager.getInstance();
        for (String host : hosts) {
            cookies.setCookie(host, "SecureToken=a; Secure");
            cookies.setCookie(host, "NM_SecureToken=b; Secure");
            cookies.setCookie(host, "Other=c");
        }

        DeleteSecureCookie.delete(RuntimeEnvironment.getApplication());

        // Robolectric's CookieManager keeps an expired cookie, with the empty value it was given.
        for (String host : hosts) {
            String left = cookies.getCookie(host);
            // The full cookie string is also the failure message, so a failing host shows
            // everything it still holds.
            assertTrue(left, left.contains("Other=c"));
            // Tests for the old values rather than the names, because a name-only check would trip
            // on the kept empty-valued entry.
            assertFalse(left, left.contains("SecureToken=a") || left.contains("NM_SecureToken=b"));
        }
    }
}
