/*
 * Launches the MPoker activity under Robolectric and checks what it passes to its SDK hooks, to
 * Unity and to Android by reading the messages each writes to ShadowLog under its own tag. Each
 * test gets a fresh activity taken through create, start and resume. The terms test also signs a
 * session in against the shared ZalvovanServer. The webview tests build the M_Webview activity
 * from the intent MPoker started, and the permission test feeds results back through
 * onRequestPermissionsResult.
 */
package com.zalvovan.mpoker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import standin.ZalvovanServer;

@RunWith(RobolectricTestRunner.class)
public class MPokerTest {
    private ActivityController<MPoker> controller;
    private MPoker activity;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so the hooks called at launch have already logged
        // before any test body runs.
        controller = Robolectric.buildActivity(MPoker.class).setup();
        activity = controller.get();
    }

    private static List<String> logs(String tag) {
        // Keeps only the message text, in logging order, so whole lists can be compared exactly.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static String lastUnity() {
        List<String> sent = logs("Unity");
        // Returns null when nothing reached Unity, so a failed assertion prints null instead of
        // throwing.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void startsWithAppProtectionAppboyVoiceAndPlayServices() {
        assertSame(activity, UnityPlayer.currentActivity);
        // The activity registers itself both as Unity's current activity and with ActivityManager.
        assertSame(activity, ActivityManager.getInstance().getActivity());
        // nmsssaActive is on: protection starts before the activity and follows it
        assertEquals(List.of("init com.zalvovan.mpoker", "resumed"), logs("NMSS"));
        assertEquals(List.of("created MPoker", "session opened", "in-app messages shown"), logs("Appboy"));
        assertEquals(List.of("init com.zalvovan.mpoker MPoker"), logs("GCloudVoice"));
        assertEquals(List.of("onConnected"), logs("Recaptcha"));

        activity.logInAppMessageImpression("{\"id\":\"m1\"}");
        activity.logInAppMessageButtonClick("{\"id\":\"m1\"}", 2);
        activity.logInAppMessageClick("{\"id\":\"m1\"}");
        activity.onNewIntent(new Intent("open"));
        controller.pause().stop();
        // subList(3, 9) skips the three launch messages checked above and takes the next six,
        // ending with the close from stop.
        assertEquals(List.of("in-app message impression {\"id\":\"m1\"}", "in-app message button 2 click {\"id\":\"m1\"}",
                "in-app message click {\"id\":\"m1\"}", "new intent open", "in-app messages held", "session closed"),
                logs("Appboy").subList(3, 9));
        // Index 2 comes after init and resumed, so the pause is the third protection message.
        assertEquals("paused", logs("NMSS").get(2));

        // the stand-in protection vouches for nothing: no certificate value
        assertNull(MPoker.getSecureAPPCertValue("token1", "p1"));
        // The certificate lookup still reaches the protection hook, which logs a run carrying its
        // second argument.
        assertEquals("run p1", logs("NMSS").get(3));
    }

    @Test
    public void recaptchaSendsItsToken() {
        activity.ShowreCaptcha();
        // The token arrives through the main looper, so it must be idled before the Unity message
        // exists.
        ShadowLooper.idleMainLooper();
        assertTrue(lastUnity(), lastUnity().matches("RecaptchaObject\\.OnSuccessRecaptcha\\(.+\\)"));
    }

    @Test
    public void termsFlagsActOnTheSessionsPlayer() throws InterruptedException {
        ConfigurationImpl.serverUrl = ZalvovanServer.shared().url();
        // Signing out first forces a fresh session; the loop below idles the looper so posted
        // callbacks can set the player ID.
        SessionImpl.getInstance().signOut();
        SessionImpl.getInstance().initialize();
        long end = System.currentTimeMillis() + 10000;
        while (SessionImpl.getInstance().getPlayerID() == null) {
            assertTrue("no session", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The key joins the fixed prefix with the player ID; the second player's key checks that
        // resetOldAgree clears only the current player's entry.
        String key = "TERMS_OF_SERVICE" + SessionImpl.getInstance().getPlayerID();
        SharedPreferences tos = activity.getSharedPreferences("1111_Tos", Context.MODE_PRIVATE);
        SharedPreferences old = PreferenceManager.getDefaultSharedPreferences(activity);
        old.edit().putBoolean(key, true).putBoolean("TERMS_OF_SERVICEother", true).commit();

        // setNewAgreeTos writes the key into the "1111_Tos" preferences that tos reads.
        activity.setNewAgreeTos();
        assertTrue(tos.getBoolean(key, false));
        activity.resetOldAgree();                  // agreed anew: the old agreement stays
        assertTrue(old.contains(key));

        activity.removeNewAgreeTos(SessionImpl.getInstance().getPlayerID());
        assertFalse(tos.contains(key));
        activity.resetOldAgree();                  // not agreed anew: the old agreement goes
        assertFalse(old.contains(key));
        assertTrue(old.contains("TERMS_OF_SERVICEother"));
    }

    @Test
    public void registrationIdIsTheFcmToken() {
        FirebaseApp.initializeApp(activity);
        String id = activity.getRegistrationIdFromZalvovanSPushImpl();
        assertNotNull(id);
        // The ID must equal the token FirebaseMessaging itself reports.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), id);
    }

    private M_Webview showWebview(String url) {
        activity.ShowMWebview(url, "token");
        // ShowMWebview starts M_Webview for a result; that intent is used here to build the
        // activity, which Robolectric does not launch by itself.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        M_Webview view = Robolectric.buildActivity(M_Webview.class, started).setup().get();
        // staticWebView is a static field, so it refers to the web view of the latest M_Webview
        // built.
        assertEquals(url, shadowOf(M_Webview.staticWebView).getLastLoadedUrl());
        return view;
    }

    @Test
    public void webviewClosesByButtonOrPageMessage() throws Exception {
        // The address is only recorded as the last loaded URL; no page is fetched from it.
        M_Webview view = showWebview("http://127.0.0.1:9/event");
        // Child 0 of the web view is the close control in this layout; clicking it sends the
        // callback with an empty argument.
        M_Webview.staticWebView.getChildAt(0).performClick();
        assertEquals("AndroidPluginManager.jcCallback_ShowM_WebView()", lastUnity());
        assertTrue(view.isFinishing());

        view = showWebview("http://127.0.0.1:9/notice");
        WebView web = M_Webview.staticWebView;
        // The page bridge is registered under the name android; reflection calls setMessage the
        // way page script would.
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        Method setMessage = bridge.getClass().getMethod("setMessage", String.class);
        setMessage.setAccessible(true);
        setMessage.invoke(bridge, "ok");
        // The bridge's work is posted to the main looper, so it is idled before checking that the
        // callback now carries ok.
        ShadowLooper.idleMainLooper();
        assertEquals("AndroidPluginManager.jcCallback_ShowM_WebView(ok)", lastUnity());
        assertTrue(view.isFinishing());
    }

    @Test
    public void permissionResultReachesUnity() {
        PermissionManager.RequestPermission(Manifest.permission.RECORD_AUDIO);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked);
        // Request code 0 with one granted result gives PermissionResult(true); a denied result
        // gives false.
        activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("PermissionManager.PermissionResult(true)", lastUnity());
        activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("PermissionManager.PermissionResult(false)", lastUnity());
    }
}
