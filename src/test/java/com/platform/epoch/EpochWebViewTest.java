/*
 * Robolectric tests that drive EpochWebViewUnity and EpochWebView on an MPoker activity, checking
 * the shown dialog's views, its WebView settings and the callback messages sent to Unity. Each
 * test starts from launch, which resumes the activity and registers "EpochCallBack" as the
 * callback object, so callback(n) can parse the latest "Unity" log entry of the form
 * EpochCallBack.Callback({...}). shown, view and web idle the main looper, look up views by
 * resource name and reach the WebView inside the body container. route shows a page in a given
 * mode and hands one URL to its WebViewClient, so the scheme and link tests read the return value
 * and the next callback.
 */
package com.platform.epoch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EpochWebViewTest {
    /**
     * Kept so a test can move the activity through its lifecycle, as the pause check does.
     */
    private ActivityController<MPoker> launched;
    private MPoker activity;

    @Before
    public void launch() {
        // setup runs create, start and resume, so every test begins with a resumed activity.
        launched = Robolectric.buildActivity(MPoker.class).setup();
        activity = launched.get();
        // callback() requires the last Unity message to start with "EpochCallBack.Callback(", so
        // the object name must be registered before any page is shown.
        EpochCorePlayer.SetCallBackObject("EpochCallBack");
    }

    private Dialog shown() {
        // Idling runs the work queued by the show call before the latest dialog is read;
        // getLatestDialog returns the most recently created dialog, which must also be on screen.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private <T extends View> T view(Dialog dialog, String name) {
        // Ids are resolved by name at run time; findViewById gives null when the dialog's layout
        // has no view with that id.
        return dialog.findViewById(EpochCorePlayer.getResourceId(activity, "id", name));
    }

    private WebView web(Dialog dialog) {
        // The WebView must be child 0 of epoch_webview_body; any other first child makes this cast
        // throw.
        return (WebView) ((ViewGroup) view(dialog, "epoch_webview_body")).getChildAt(0);
    }

    /** Robolectric's web view drops setWebContentsDebuggingEnabled; this one keeps the last value. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Boxed so null can mean the platform method was never called during a show; the test
         * resets it before showing.
         */
        public static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            // Static like the platform method, so the value outlives a test in the same JVM.
            debugging = enabled;
        }
    }

    /** The last Unity callback's data, with its callback number checked. */
    private static JSONObject callback(int number) throws Exception {
        // Null when nothing was sent to Unity, in which case startsWith throws instead of failing
        // the assertion.
        String last = MPokerTest.lastUnity();
        assertTrue(last, last.startsWith("EpochCallBack.Callback("));
        // 23 is the length of "EpochCallBack.Callback(", and the last character is the closing
        // parenthesis, so "EpochCallBack.Callback({\"CallBackNum\":5,...})" leaves just the JSON
        // object.
        JSONObject json = new JSONObject(last.substring(23, last.length() - 1));
        // CallBackNum echoes the number passed to the show call, so a mismatch means the message
        // came from another request.
        assertEquals(number, json.getInt("CallBackNum"));
        return json.getJSONObject("MessageData");
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void showsAUrlWithTheControlsOfItsSettingsAndCloses() throws Exception {
        // Fixed client and device IDs make the user agent suffix checked below predictable.
        EpochCorePlayer.SetClientID("c1");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        DebuggingWebView.debugging = null;
        // The last argument, 5, is the callback number that every message about this page carries.
        EpochWebViewUnity.ShowWebView("http://127.0.0.1:9/a",
                "{\"SetShowControlPanel\":true,\"SetClose\":true,\"SetShowTitleBar\":true,\"SetFloatingBack\":true}", 5);
        Dialog dialog = shown();
        // a release build neither opens the page to debugging nor lets an https page load http content
        assertEquals(Boolean.FALSE, DebuggingWebView.debugging);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(dialog).getSettings().getMixedContentMode());
        assertEquals("http://127.0.0.1:9/a", shadowOf(web(dialog)).getLastLoadedUrl());
        // the page learns the client and device IDs from the user agent
        assertTrue(web(dialog).getSettings().getUserAgentString()
                .endsWith("/winjoyepoch clientID=c1 deviceID=a1 /webviewos:mobileandroid"));
        // State "0" reports the page opened; the string comparison also fixes key order, which
        // Android's JSONObject keeps as insertion order.
        assertEquals("{\"WebViewState\":\"0\",\"WebLocation\":\"Web\"}", callback(5).toString());
        assertEquals(View.VISIBLE, view(dialog, "epoch_webview_controller").getVisibility());
        assertEquals(View.VISIBLE, view(dialog, "epoch_webview_close").getVisibility());
        assertEquals("Epoch_CommonWebView", ((android.widget.TextView) view(dialog, "epoch_webview_title_text")).getText());
        // Neither "not today" nor the floating back button was asked for, and no page to go back
        // to exists yet.
        assertEquals(View.GONE, view(dialog, "epoch_webview_notshowtoday").getVisibility());
        assertEquals(View.GONE, view(dialog, "epoch_webview_btn_back").getVisibility());

        // loading swaps refresh for stop; a page to go back to shows the floating back button
        WebViewClient client = shadowOf(web(dialog)).getWebViewClient();
        // The shadow loads nothing, so navigation is simulated by calling the client's callbacks
        // directly.
        client.onPageStarted(web(dialog), "http://127.0.0.1:9/b", null);
        assertEquals(View.VISIBLE, view(dialog, "epoch_webview_stopbuttons").getVisibility());
        assertEquals(View.INVISIBLE, view(dialog, "epoch_webview_refresh").getVisibility());
        // Set before onPageFinished; the back buttons are then found enabled, so their state is
        // read when a page finishes.
        shadowOf(web(dialog)).setCanGoBack(true);
        client.onPageFinished(web(dialog), "http://127.0.0.1:9/b");
        assertEquals(View.VISIBLE, view(dialog, "epoch_webview_refresh").getVisibility());
        assertTrue(view(dialog, "epoch_webview_backbuttons").isEnabled());
        launched.pause();   // the page pauses with the game
        // The shadow records the onPause call the activity's pause passed on.
        assertTrue(shadowOf(web(dialog)).wasOnPauseCalled());

        EpochWebViewUnity.CloseWebView();
        // The dismiss and its callback are queued, so the looper is idled before checking; state
        // "1" means closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("1", callback(5).getString("WebViewState"));
    }

    @Test
    public void dimShowsTheSmallFramedSize() {
        // Callback number 0; no control panel or close is requested here.
        EpochWebViewUnity.ShowWebView("http://127.0.0.1:9/small", "{\"SetShowDim\":true,\"SmallScreenWidth\":300,"
                + "\"SmallScreenHeight\":200,\"BorderStrokeColor\":\"FF0000\"}", 0);
        Dialog dialog = shown();
        // SmallScreenWidth becomes the frame's layout width; the height is not checked.
        assertEquals(300, view(dialog, "layout_webView").getLayoutParams().width);
        // A six-digit colour "FF0000" with no alpha comes out opaque as 0xFFFF0000 on the title
        // view's background.
        assertEquals(0xFFFF0000, ((ColorDrawable) view(dialog, "epoch_webview_title_view").getBackground()).getColor());
        assertEquals(View.GONE, view(dialog, "epoch_webview_controller").getVisibility());
        assertEquals(View.GONE, view(dialog, "epoch_webview_close").getVisibility());
    }

    @Test
    public void modesTakeTheirStoredUrlAndSettingsRules() throws Exception {
        // Stores the URL for mode 8, which the mode overload loads instead of its own URL argument
        // (null here).
        EpochCorePlayer.SetURL(8, "http://127.0.0.1:9/service");
        EpochWebViewUnity.ShowWebView(8, "{\"SetNotShowToday\":true,\"SetShowTitleBar\":true}", 6, null);
        Dialog dialog = shown();
        assertEquals("http://127.0.0.1:9/service", shadowOf(web(dialog)).getLastLoadedUrl());
        // Mode 8 reports its location as "Customerservice".
        assertEquals("Customerservice", callback(6).getString("WebLocation"));
        assertEquals(View.VISIBLE, view(dialog, "epoch_webview_notshowtoday").getVisibility());
        // Mode 8 keeps the title hidden even though SetShowTitleBar is true, so the mode's rules
        // win over the settings.
        assertEquals(View.GONE, view(dialog, "epoch_webview_title").getVisibility());

        // "not today": closes, and the same page is not shown again until tomorrow
        view(dialog, "epoch_webview_checkBox").performClick();
        assertFalse(dialog.isShowing());
        assertEquals("1", callback(6).getString("WebViewState"));
        // The skip is remembered: this second request for mode 8 opens no dialog and is answered
        // with state "1" straight away.
        EpochWebViewUnity.ShowWebView(8, "{}", 6, null);
        shadowOf(Looper.getMainLooper()).idle();
        // No newer dialog was created, so the latest is still the dismissed one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("1", callback(6).getString("WebViewState"));

        // terms hide the close button and never offer "not today"; promotion takes the URL given
        EpochCorePlayer.SetURL(3, "http://127.0.0.1:9/terms");
        // Mode 3 loads its stored URL and ignores the one passed.
        EpochWebViewUnity.ShowWebView(3, "{\"SetNotShowToday\":true}", 6, "http://127.0.0.1:9/ignored");
        dialog = shown();
        assertEquals("http://127.0.0.1:9/terms", shadowOf(web(dialog)).getLastLoadedUrl());
        assertEquals(View.GONE, view(dialog, "epoch_webview_close").getVisibility());
        assertEquals(View.GONE, view(dialog, "epoch_webview_notshowtoday").getVisibility());
        EpochWebView.getInstance().dismiss();
        // Mode 4 takes the URL argument, even though no URL was stored for it.
        EpochWebViewUnity.ShowWebView(4, "{}", 6, "http://127.0.0.1:9/promo");
        assertEquals("http://127.0.0.1:9/promo", shadowOf(web(shown())).getLastLoadedUrl());
        EpochWebView.getInstance().dismiss();

        // a mode whose URL was never set fails
        EpochWebViewUnity.ShowWebView(17, "{}", 6, null);
        // Idled so the failure callback runs; state "2" with "AccessAuthority" marks a mode with
        // no stored URL.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"WebViewState\":\"2\",\"WebLocation\":\"AccessAuthority\"}", callback(6).toString());
    }

    @Test
    public void showsHtmlInTheLanguageSet() {
        // SetLanguage changes the process-wide default Locale, so the old one is restored in
        // finally to keep other tests unaffected.
        Locale saved = Locale.getDefault();
        try {
            EpochWebViewUnity.SetLanguage("ko");
            EpochWebViewUnity.ShowWebViewWithHTML("Notice", "<p>hi</p>", "{}", 7);
            Dialog dialog = shown();
            // HTML goes through loadDataWithBaseURL, whose data is read back from the shadow.
            assertEquals("<p>hi</p>", shadowOf(web(dialog)).getLastLoadDataWithBaseURL().data);
            // The language set before showing becomes the default Locale when the page is shown.
            assertEquals("ko", Locale.getDefault().getLanguage());
            EpochWebView.getInstance().dismiss();
            EpochWebViewUnity.SetLanguage("en");
            EpochWebViewUnity.ShowWebViewWithHTML("Notice", "<p>hi</p>", "{}", 7);
            shown();
            assertEquals("en", Locale.getDefault().getLanguage());
        } finally {
            // Clears the stored language so later shows in other tests do not switch the Locale.
            EpochWebViewUnity.SetLanguage(null);
            Locale.setDefault(saved);
        }
    }

    @Test
    public void missingSettingsOrViewsAndLateAnswersBreakNothing() {
        // Null settings fall back to defaults, under which the close button stays hidden.
        EpochWebView.ShowWebView("http://127.0.0.1:9/bare", null, null);
        Dialog bare = shown();
        assertEquals(View.GONE, view(bare, "epoch_webview_close").getVisibility());
        bare.dismiss();

        // a layout without the floating back button and the control bar
        EpochWebViewDialog empty = new EpochWebViewDialog(activity, EpochWebView.UIVIEW_DEFAULT_THEME, "u", null, null, null);
        empty.setContentView(new FrameLayout(activity));
        // The settings ask for views the layout lacks; constructing the layout must not throw.
        EpochWebViewLayout layout = new EpochWebViewLayout(activity, activity, empty, new WebView(activity), null,
                EpochWebViewSettings.GetSettings("{\"SetShowControlPanel\":true,\"SetFloatingBack\":true}"));
        // The control layout is null when its view is missing.
        assertNull(layout.GetControlLayOut());

        // the picker comes back without a file; the page's bridge answers after a close
        EpochWebViewUnity.ShowWebView("http://127.0.0.1:9/upload", "{}", 0);
        // Callback number 0.
        WebView web = web(shown());
        List<Object> picked = new ArrayList<>();
        // The method reference is cast to ValueCallback, so picked records each value the chooser
        // callback receives.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, (ValueCallback<android.net.Uri[]>) picked::add, null);
        // Request code 1002 with RESULT_OK but no data must still answer the chooser, with a
        // single null.
        EpochWebView.getInstance().onActivityResult(1002, Activity.RESULT_OK, null);
        assertEquals(java.util.Arrays.asList((Object) null), picked);
        // The page bridge is registered under the name "android"; its method is called by
        // reflection.
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        // pageReload is called while the page is shown; idling only after the dismiss runs
        // whatever it queued against a closed dialog, and the test passes if nothing throws.
        ReflectionHelpers.callInstanceMethod(bridge, "pageReload");
        EpochWebView.getInstance().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows a page in the given mode and lets its web view client route url. */
    private boolean route(int mode, String url) {
        // Both the stored URL and the URL argument are set, so modes that load the stored URL (3)
        // and modes that take the given one (4) open the same page.
        EpochCorePlayer.SetURL(mode, "http://127.0.0.1:9/m" + mode);
        EpochWebViewUnity.ShowWebView(mode, "{}", 5, "http://127.0.0.1:9/m" + mode);
        WebView web = web(shown());
        // True means the client handled the URL itself; false lets the WebView load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void schemesReachTheirCallbacks() throws Exception {
        assertTrue(route(4, "epoch://fail"));
        assertEquals("2", callback(5).getString("WebViewState"));
        assertFalse(EpochWebView.getInstance().isShowing());
        route(4, "epoch://close");
        assertEquals("1", callback(5).getString("WebViewState"));
        // "purchaseSuccess" with orderid gives state "3", while all-lowercase "purchasesuccess"
        // with orderId gives state "4"; each sends the order number as OptString.
        route(4, "epoch://purchaseSuccess?orderid=7");
        assertEquals("{\"WebViewState\":\"3\",\"WebLocation\":\"Promotion\",\"OptString\":\"7\"}", callback(5).toString());
        route(4, "epoch://purchasesuccess?orderId=8");
        assertEquals("{\"WebViewState\":\"4\",\"WebLocation\":\"Promotion\",\"OptString\":\"8\"}", callback(5).toString());
        // The at, it and rt parameters arrive as AccessToken, IDToken and RefreshToken with state
        // "10".
        route(4, "epoch://at=A&it=I&rt=R");
        assertEquals("{\"WebViewState\":\"10\",\"WebLocation\":\"Promotion\",\"IDToken\":\"I\",\"AccessToken\":\"A\","
                + "\"RefreshToken\":\"R\"}", callback(5).toString());
        // Another scheme's login link carries the same tokens but reports state "8".
        route(4, "jaltabex://login?at=A2&it=I2&rt=R2");
        assertEquals("8", callback(5).getString("WebViewState"));
        assertEquals("I2", callback(5).getString("IDToken"));

        // Terms success: requiredCheck is always "true", parameters set to 1 become "true" and the
        // absent sms flag becomes "false".
        route(3, "epoch://success?marketingAgree=1&pushNight=1");
        JSONObject terms = callback(5);
        assertEquals("3", terms.getString("WebViewState"));
        assertEquals("true", terms.getString("requiredCheck"));
        assertEquals("true", terms.getString("marketingAgreement"));
        assertEquals("false", terms.getString("smsAgreement"));
        assertEquals("true", terms.getString("nightPushAgreement"));

        route(4, "uniwebview://reqCompleteUppSurvey");
        assertEquals("3", callback(5).getString("WebViewState"));
        route(4, "uniwebview://reqHaltUppSurvey");
        assertEquals("2", callback(5).getString("WebViewState"));
        // Any other uniwebview URL is handled, passed whole as OptString, and leaves the dialog
        // open.
        assertTrue(route(4, "uniwebview://other?x=1"));
        assertEquals("uniwebview://other?x=1", callback(5).getString("OptString"));
        assertTrue(EpochWebView.getInstance().isShowing());

        // go, message and param become the Unity message "Lobby.Refresh(7)"; closewebview=y also
        // closes the dialog.
        route(4, "livescore://go?go=Lobby&message=Refresh&param=7&closewebview=y");
        assertEquals("Lobby.Refresh(7)", MPokerTest.lastUnity());
        assertFalse(EpochWebView.getInstance().isShowing());

        // A cookie stored for the login-catch address is read back when that address is visited.
        CookieManager.getInstance().setCookie("https://signum.zalvovan.net/catchLogin", "sid=1");
        // This URL is left to the WebView to load (false), while its cookie is sent to Unity as
        // OptString.
        assertFalse(route(4, "https://signum.zalvovan.net/catchLogin?done"));
        assertEquals("sid=1", callback(5).getString("OptString"));
    }

    @Test
    public void linksThatLeaveTheAppOpenOutside() {
        // A market link is started as an outside activity with the same data.
        route(4, "market://details?id=com.example.game");
        assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
        route(4, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end");
        assertEquals("zxing://scan/", shadowOf(activity).getNextStartedActivity().getDataString());
        // with no app to take them and no store, the links are dropped
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(route(4, "market://details?id=com.example.game"));
        assertTrue(route(4, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // with a store, a missing app's store page opens; a link that names no app opens nothing
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Store");
        IntentFilter marketLinks = new IntentFilter(Intent.ACTION_VIEW);
        marketLinks.addCategory(Intent.CATEGORY_DEFAULT);
        marketLinks.addDataScheme("market");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, marketLinks);
        assertTrue(route(4, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        // The package named in the intent URI becomes a market details link.
        assertEquals("market://details?id=com.example.scanner", shadowOf(activity).getNextStartedActivity().getDataString());
        // With no package in the intent URI there is no store page to open.
        assertTrue(route(4, "intent://scan/#Intent;scheme=zxing;end"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Turned off again so the browse-list checks start activities without resolving them.
        shadowOf(activity.getApplication()).checkActivities(false);

        // URLs in the browse list open outside; others stay in the WebView and start nothing.
        EpochCorePlayer.SetBrowseList("[\"http://127.0.0.1:9/outside\"]");
        assertFalse(route(4, "http://127.0.0.1:9/inside"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(route(4, "http://127.0.0.1:9/outside"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        // Outside links are opened with ACTION_VIEW on the same URL.
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://127.0.0.1:9/outside", outside.getDataString());
    }
}
