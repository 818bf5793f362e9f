/*
 * Checks how JaltabexAdUtils.getJaltabexMobileBaseUrl picks the server address from the mode and
 * pub-key saved in the baseInfo preferences. Prod and qa give fixed hosts, the holdem-vaos key
 * switches to a second host set, and other modes, or no saved mode, use testServerUrl or
 * holdemTestServerUrl.
 */
package com.jaltabex.ad.android.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JaltabexAdUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String baseUrl(String mode, String pubKey) {
        // commit writes synchronously, so the read right after sees the new values.
        context.getSharedPreferences("baseInfo", 0).edit().putString("mode", mode).putString("pub-key", pubKey).commit();
        return JaltabexAdUtils.getJaltabexMobileBaseUrl(context);
    }

    @Test
    public void addressFollowsModeAndPubKey() {
        // The two test addresses differ in port, so each result shows which one was chosen.
        JaltabexAdUtils.testServerUrl = "http://127.0.0.1:1";
        JaltabexAdUtils.holdemTestServerUrl = "http://127.0.0.1:2";
        assertEquals("https://ad.adserver.example:7721", baseUrl("prod", "poker-key"));
        // A null pub-key is treated like any key other than holdem-vaos.
        assertEquals("https://qad.adserver.example:7721", baseUrl("qa", null));
        assertEquals("http://127.0.0.1:1", baseUrl("local", "poker-key"));
        assertEquals("https://wplad.adserver.example:7741", baseUrl("prod", "holdem-vaos"));
        assertEquals("https://qwplad.adserver.example:7741", baseUrl("qa", "holdem-vaos"));
        assertEquals("http://127.0.0.1:2", baseUrl("dev", "holdem-vaos"));
        // With all settings cleared the address falls back to testServerUrl.
        context.getSharedPreferences("baseInfo", 0).edit().clear().commit();
        assertEquals("http://127.0.0.1:1", JaltabexAdUtils.getJaltabexMobileBaseUrl(context));
    }
}
