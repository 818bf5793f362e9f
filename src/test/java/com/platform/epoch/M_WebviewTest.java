/*
 * Robolectric tests of the M_Webview activity as opened by MPoker's ShowMWebview methods. show
 * builds a fresh MPoker, runs one of its Show calls, takes the intent it started for a result and
 * launches M_Webview with it, after which the test reads the static M_Webview.staticWebView and
 * CallbackFunc. The tests check per-type loading, back-key rules, link handling and the JavaScript
 * bridge, and PostingWebView records postUrl calls so the POST screen's URL and body can be
 * checked.
 */
package com.platform.epoch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = M_WebviewTest.PostingWebView.class)
public class M_WebviewTest {
    /** Robolectric's web view records loadUrl only; this one records postUrl too. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * The last posted URL and body; each call overwrites them.
         */
        String postedUrl;
        byte[] postedBody;

        @Implementation
        protected void postUrl(String url, byte[] body) {
            postedUrl = url;
            postedBody = body;
        }
    }

    /** Unity calls one of MPoker's Show methods; Android starts the M_Webview it asks for. */
    private M_Webview show(Consumer<MPoker> unityCall) {
        MPoker mpoker = Robolectric.buildActivity(MPoker.class).setup().get();
        unityCall.accept(mpoker);
        // Fails if the Show call started no activity for a result.
        Intent started = shadowOf(mpoker).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(M_Webview.class, started).setup().get();
    }

    @Test
    public void eachTypeLoadsItsUrlAndLinksAnswerUnity() {
        String[] callbacks = {"jcCallback_ShowM_WebView", "jcCallback_ShowM_CouponWebView",
                "jcCallback_ShowM_WebView_Agreement", "jcCallback_ShowM_WebView_OtherUniWebview",
                "jcCallback_ShowMWebview_SetLawLimit"};
        // Each index picks one Show method and the Unity callback name expected for it.
        for (int type = 0; type < 5; type++) {
            String url = "http://127.0.0.1:9/page" + type;
            // Copied into an effectively final variable so the lambda can use it.
            int t = type;
            M_Webview view = show(m -> {
                if (t == 0) m.ShowMWebview(url, "p1");
                else if (t == 1) m.ShowMWebview_Coupon(url);
                else if (t == 2) m.ShowMWebview_Agreement(url);
                else if (t == 3) m.ShowMWebview_OtherUniWebview(url);
                else m.ShowMWebview_SetLawLimit(url);
            });
            // staticWebView is static, so it is read right after each show, before the next screen
            // replaces it.
            assertEquals(url, shadowOf(M_Webview.staticWebView).getLastLoadedUrl());
            assertEquals(callbacks[type], M_Webview.CallbackFunc);
            if (type == 0) { // this screen shows no alert, and the page goes on
                int[] answered = {0};
                WebView web = M_Webview.staticWebView;
                // The JsResult counts its answers; exactly one means the alert was resolved at
                // once without being shown.
                shadowOf(web).getWebChromeClient().onJsAlert(web, url, "hi", new JsResult(result -> answered[0]++));
                assertEquals(1, answered[0]);
            }
            // the back key is refused for the agreement and law-limit screens only
            view.onBackPressed();
            // isFinishing is expected only for types 0, 1 and 3.
            assertEquals("type " + type, type != 2 && type != 4, view.isFinishing());
        }

        M_Webview agreement = show(m -> m.ShowMWebview_Agreement("http://127.0.0.1:9/terms"));
        WebView web = M_Webview.staticWebView;
        // On the agreement screen an http link is handled by loading it into the same WebView and
        // logging it to Unity through ShowLog.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:9/next"));
        assertEquals("http://127.0.0.1:9/next", shadowOf(web).getLastLoadedUrl());
        assertEquals("AndroidController.ShowLog(http://127.0.0.1:9/next)", MPokerTest.lastUnity());
        // The close-success link answers the agreement callback with true and finishes the screen.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "uniwebview://reqCloseAgreementSuccess"));
        assertEquals("AndroidController.jcCallback_ShowM_WebView_Agreement(true)", MPokerTest.lastUnity());
        assertTrue(agreement.isFinishing());

        M_Webview coupon = show(m -> m.ShowMWebview_Coupon("http://127.0.0.1:9/coupon"));
        web = M_Webview.staticWebView;
        // On the coupon screen any other uniwebview link answers "default" and finishes.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "uniwebview://somethingElse");
        assertEquals("AndroidController.jcCallback_ShowM_CouponWebView(default)", MPokerTest.lastUnity());
        assertTrue(coupon.isFinishing());
    }

    @Test
    public void postsThePidAndTheBridgeSendsItsMessage() throws Exception {
        M_Webview view = show(m -> m.ShowMPostWebview("http://127.0.0.1:9/post", "p42"));
        // Shadow.extract returns the PostingWebView shadow, which holds the posted URL and body.
        PostingWebView web = (PostingWebView) org.robolectric.shadow.api.Shadow.extract(M_Webview.staticWebView);
        assertEquals("http://127.0.0.1:9/post", web.postedUrl);
        // The body, decoded from Base64 with NO_WRAP, is "pid=" followed by the id passed to the
        // Show call.
        assertEquals("pid=p42", new String(Base64.decode(web.postedBody, Base64.NO_WRAP)));

        Object bridge = web.getJavascriptInterface("android");
        Method setMessage = bridge.getClass().getMethod("setMessage", String.class);
        // setAccessible lets the reflective call through even if the bridge class itself is not
        // public.
        setMessage.setAccessible(true);
        setMessage.invoke(bridge, "done");
        // The callback and finish are checked only after the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AndroidController.jcCallback_ShowM_WebView(done)", MPokerTest.lastUnity());
        assertTrue(view.isFinishing());
    }
}
