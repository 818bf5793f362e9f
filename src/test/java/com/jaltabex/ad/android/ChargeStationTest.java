/*
 * Tests the charge-station and video-ad web screens end to end against a local server. The
 * launchers start activities whose WebView loads pages built from the saved mode, pub-key and
 * user; the tests then call the page's AppBridge JavaScript interface by reflection, as the page
 * script would. Joins are stored as AdJoinHistory rows through AdJoinHistoryService, and an
 * ACTION_PACKAGE_ADDED broadcast to InstallCheckReceiver completes a served join. setUp points
 * both server addresses at one server, makes AsyncTask work run inline and resets static state
 * before calling InitChargeStation.init.
 */
package com.jaltabex.ad.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ironsource.mediationsdk.IronSource;
import com.jaltabex.ad.android.entity.AdJoinHistory;
import com.jaltabex.ad.android.launcher.JaltabexAdLauncher;
import com.jaltabex.ad.android.launcher.JaltabexVideoAdsLauncher;
import com.jaltabex.ad.android.service.AdJoinHistoryService;
import com.jaltabex.ad.android.utils.JaltabexAdUtils;
import com.platform.epoch.EpochWebViewTest.DebuggingWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ChargeStationServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChargeStationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ChargeStationServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = new ChargeStationServer();
        // Both addresses point at the same server, so the local mode and the holdem modes reach it
        // alike.
        JaltabexAdUtils.testServerUrl = JaltabexAdUtils.holdemTestServerUrl = server.url();
        // AsyncTask work runs on the calling thread, so a bridge call's server request finishes
        // before the call returns and the assertions after it need no polling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The video activity keeps its rid in a static field; clearing it stops a value from an
        // earlier test reaching this one.
        JaltabexMovieAdActivity.rid = null;
        for (Field fresh : new Field[] {AdJoinHistoryService.class.getDeclaredField("instance"),
                IronSource.class.getDeclaredField("appKey")}) { // as in a fresh process: no database opened, no ironSource init
            fresh.setAccessible(true);
            // The static fields are set to null by reflection so each test opens its own database
            // and sees no ironSource init.
            fresh.set(null, null);
        }
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Later page addresses are built from these values: local mode, the poker-key pub-key and
        // user7.
        InitChargeStation.init(host, "local", "poker-key", "user7");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initStoresSettingsAndRegistersOneInstallReceiver() {
        // A second init overwrites the saved settings and must not add a receiver, so exactly one
        // matching receiver remains.
        InitChargeStation.init(host, "qa", "holdem-vaos", "user8");
        SharedPreferences prefs = app.getSharedPreferences("baseInfo", 0);
        assertEquals("qa", prefs.getString("mode", null));
        assertEquals("holdem-vaos", prefs.getString("pub-key", null));
        assertEquals("user8", prefs.getString("userId", null));
        long receivers = shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver() instanceof InstallCheckReceiver
                        && r.getIntentFilter().hasAction(Intent.ACTION_PACKAGE_ADDED)
                        && r.getIntentFilter().hasDataScheme("package")).count();
        assertEquals(1, receivers);
    }

    @Test
    public void joinFromChargeStationPageRecordsOneOpenRowAndOpensStore() throws Exception {
        Activity station = startChargeStation();
        String url = shadowOf(webView(station)).getLastLoadedUrl();
        // The page address joins server, pub-key, station id st1 and the userId given to init.
        assertEquals(server.url() + "/poker-key/chargeStation/st1?userId=user7", url);

        // The row copies the launcher's arguments (usn5, cn9, F, age 31 as text) and starts with
        // completeYn N until the app is installed.
        String[] first = join(station, url);
        AdJoinHistory row = service().findByPackageName(first[1]);
        assertEquals(first[0], row.rid);
        assertArrayEquals(new String[] {"usn5", "cn9", "F", "31", "N"},
                new String[] {row.userId, row.jaltabexUserId, row.gender, row.age, row.completeYn});
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), row.ga);
        assertEquals(Uri.parse("market://details?id=" + first[1]), shadowOf(station).getNextStartedActivity().getData());

        // Each page fetch serves a new rid; joining again for the same package replaces the row,
        // so the package maps to the new rid and the old rid is gone.
        String[] again = join(station, url);
        assertEquals(again[0], service().findByPackageName(first[1]).rid);
        assertNull(service().findByRid(first[0]));

        // The page's close call finishes the activity.
        bridge(station, "closeChargeStation");
        assertTrue(station.isFinishing());
    }

    @Test
    public void installReportsServedJoinAndCompletesItOnly() throws Exception {
        Activity station = startChargeStation();
        String[] served = join(station, shadowOf(webView(station)).getLastLoadedUrl());
        // This join goes through the bridge with a rid the server never served.
        bridge(station, "joinAd", "forged-rid", "com.other.app");

        // The unknown package changes nothing; the forged join stays N, while the served one
        // becomes Y and lookup by package no longer returns it.
        install("com.unknown.app");
        install("com.other.app");
        install(served[1]);

        assertEquals("Y", service().findByRid(served[0]).completeYn);
        assertEquals("N", service().findByRid("forged-rid").completeYn);
        assertNull(service().findByPackageName(served[1]));
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void videoAdPlaysRewardsAndReportsToPage() throws Exception {
        // The shadow records the debugging flag the activity sets; resetting it to null makes the
        // FALSE check prove this activity set it.
        DebuggingWebView.debugging = null;
        JaltabexVideoAdsLauncher.StartVideoAd(host, "local");
        Activity movie = Robolectric.buildActivity(JaltabexMovieAdActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals("no page debugging in a release build", Boolean.FALSE, DebuggingWebView.debugging);
        String url = shadowOf(webView(movie)).getLastLoadedUrl();
        assertEquals(server.url() + "/poker-key/videoAd?userId=user7", url);
        String page = get(url);
        WebView web = webView(movie);
        // Finishing the page runs script that reports the page height back together with the page
        // address.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(".height,'" + url + "')"));
        // The resize value is in dp: the layout height becomes 120 times the display density, for
        // example 240 at density 2.
        bridge(movie, "resize", 120f, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals((int) (120 * app.getResources().getDisplayMetrics().density), web.getLayoutParams().height);

        // The key and the rid are read from the served page, so the bridge gets the same values
        // the page script would pass.
        bridge(movie, "readyChargeStation", find(page, "readyChargeStation\\('([^']+)'")[0]);
        String rid = find(page, "showVideoAds\\('([^']+)'")[0];
        bridge(movie, "showVideoAds", rid, "DefaultRewardedVideo");
        shadowOf(Looper.getMainLooper()).idle();
        String gaid = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        // The page is told to start with the rid and the advertising id.
        assertEquals("javascript:startVideoAds('" + rid + "','" + gaid + "');", lastJs(movie));

        // Running the delayed tasks lets the video finish: the page gets completeVideoAds, the
        // user sees the completion dialog and the static rid is cleared.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertEquals("javascript:completeVideoAds('" + rid + "');", lastJs(movie));
        assertEquals("동영상 시청 완료", alertTitle());
        assertNull(JaltabexMovieAdActivity.rid);

        bridge(movie, "closeChargeStation");
        assertTrue(movie.isFinishing());
    }

    @Test
    public void videoAdWithoutRidNotReadySkippedOrFailingTellsPageAndUser() throws Exception {
        ActivityController<JaltabexMovieAdActivity> controller = Robolectric.buildActivity(JaltabexMovieAdActivity.class,
                new Intent(app, JaltabexMovieAdActivity.class).putExtra("mode", "local")).setup();
        JaltabexMovieAdActivity movie = controller.get();

        // A null rid only tells the page there is no video ad.
        bridge(movie, "showVideoAds", null, "DefaultRewardedVideo");
        assertEquals("javascript:noVideoAds();", lastJs(movie));

        // Before readyChargeStation a show request only brings up a dialog with this title.
        bridge(movie, "showVideoAds", "video1", "DefaultRewardedVideo");
        assertEquals("동영상 시청", alertTitle());

        bridge(movie, "readyChargeStation", "standin-poker-key");
        bridge(movie, "showVideoAds", "video1", "DefaultRewardedVideo");
        // Closing with no reward reported gives the dialog with this title.
        movie.onAdClosed(null); // closed before its reward: skipped
        assertEquals("동영상 시청 실패", alertTitle());

        // Once the activity is paused, a show request gives the dialog with this title and clears
        // the rid.
        controller.pause();
        bridge(movie, "showVideoAds", "video1", "DefaultRewardedVideo");
        assertEquals("동영상 시청 오류", alertTitle());
        assertNull(JaltabexMovieAdActivity.rid);
    }

    private Activity startChargeStation() {
        // Arguments are mode, station id, the two user ids, gender and age, which later appear in
        // the stored row.
        JaltabexAdLauncher.StartJaltabexAd(host, "local", "st1", "cn9", "usn5", "F", 31);
        return Robolectric.buildActivity(JaltabexChargeStationActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** Joins the first ad of a freshly served charge-station page; gives its rid and package. */
    private String[] join(Activity station, String pageUrl) throws Exception {
        // The pattern matches the first joinAd call in the page and captures its rid and package.
        String[] ad = find(get(pageUrl), "joinAd\\('([^']+)','([^']+)'\\)");
        bridge(station, "joinAd", ad[0], ad[1]);
        return ad;
    }

    private void install(String packageName) {
        // The package: scheme matches the receiver's data-scheme filter, and idling the main
        // looper delivers the broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AdJoinHistoryService service() {
        return AdJoinHistoryService.getInstance(app);
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.chargeStationWebView);
    }

    private static String lastJs(Activity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    private static String alertTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle().toString();
    }

    /** Calls a method of the page's JavaScript bridge, as the page's script does. */
    private static void bridge(Activity activity, String name, Object... args) throws Exception {
        // Every declared method with the name is invoked, so the arguments must fit its parameter
        // types, such as 120f for a float.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("AppBridge");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
    }

    private static String get(String url) throws Exception {
        return new String(StandInServer.readAll(new URL(url).openStream()), "UTF-8");
    }

    private static String[] find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // A missing match fails the test with the pattern as its message.
        assertTrue(regex, m.find());
        String[] groups = new String[m.groupCount()];
        // Group 0 is the whole match, so the array holds groups 1 and up in order.
        for (int i = 0; i < groups.length; i++) groups[i] = m.group(i + 1);
        return groups;
    }
}
