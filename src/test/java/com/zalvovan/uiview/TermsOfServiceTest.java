package com.zalvovan.uiview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvovan.UIView;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.uiview.tos.BuyLimitDialog;
import com.zalvovan.uiview.tos.ChildrenPrivacyProtectionAge;
import com.zalvovan.uiview.tos.ChildrenPrivacyProtectionEmail;
import com.zalvovan.uiview.tos.TermsOfServiceDialog;
import com.zalvovan.uiview.tos.TosDataManager;
import com.zalvovan.unity.NMGTermsOfServiceUnity;
import com.zalvovan.util.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;
import standin.ZalvovanServer;

@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceTest {
    private final ZalvovanServer server = ZalvovanServer.shared();
    /**
     * A singleton shared across tests, so setUp must reset what earlier tests changed on it and on
     * the server.
     */
    private final TermsOfService tos = TermsOfService.getInstance();
    /**
     * Synchronized so the listener's additions and the reads in await do not race.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final UIView.UIViewListener listener = new UIView.UIViewListener() {
        public void onOpened() { events.add("opened"); }
        public void onClosed() { events.add("closed"); }
        public void onFailed() { events.add("failed"); }
        public void onRewarded() { events.add("rewarded"); }
    };
    private UnityPlayerActivity activity;

    @Before
    public void setUp() {
        ConfigurationImpl.serverUrl = server.url();
        // Starts each test without a player; tests that need one call signIn.
        SessionImpl.getInstance().signOut();
        server.countryCode = "KR";
        server.joinedCountryCode = "KR";
        server.constants.put("useCoppa", "true");
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        tos.setLocation(1, 4);
    }

    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        // Checks before idling, then sleeps 20 ms and idles the main looper so posted callbacks
        // run; fails after 10 s.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private void awaitEvent(String event) {
        await(() -> events.contains(event));
    }

    private String signIn(String country) {
        // Sets the current country before initializing, so the new session takes it, while the
        // joined country stays KR from setUp.
        server.countryCode = country;
        SessionImpl.getInstance().initialize();
        await(() -> SessionImpl.getInstance().getStatus() == SessionStatus.INITIALIZED);
        return SessionImpl.getInstance().getPlayerID();
    }

    private <T extends Dialog> T awaitDialog(Class<T> type) {
        // Requires both the wanted type and showing, because the latest dialog can exist before it
        // is shown.
        await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /**
     * A depth-first walk that adds each parent before its children, so the indexes follow layout
     * order.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private static Button button(Dialog dialog, int index) {
        // Tests pick buttons by their index in that walk, so the order of buttons in a dialog's
        // layout matters.
        return views(dialog.getWindow().getDecorView(), Button.class, new ArrayList<>()).get(index);
    }

    /** Plays the page: requests address (a form post when form is given) and follows its nmtos:// callback. */
    private static void followPage(Dialog dialog, String address, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // A form makes this a urlencoded POST; a null form leaves a plain GET.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        String page = new String(StandInServer.readAll(connection.getInputStream()), StandardCharsets.UTF_8);
        Matcher callback = Pattern.compile("href='(nmtos://[^']*)'").matcher(page);
        assertTrue(page, callback.find());
        WebView web = views(dialog.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
        // Passes the callback to the first WebView's client as if the page had navigated; true
        // means the client consumed it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback.group(1)));
    }

    private static String loadedPage(Dialog dialog) {
        return shadowOf(views(dialog.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0)).getLastLoadedUrl();
    }

    private Uri startedDeepLink() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no deep link", intent);
        return intent.getData();
    }

    private String alertMessage() {
        // Idles first so a pending alert is shown before the latest one is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void termsWaitForTheSessionAndAgreeingBothCloses() {
        // No player is signed in yet; the show waits for the session, which the next assertion
        // confirms is initialized.
        tos.show(TermsOfService.TERMS_OF_SERVICE, listener);
        TermsOfServiceDialog dialog = awaitDialog(TermsOfServiceDialog.class);
        assertEquals(SessionStatus.INITIALIZED, SessionImpl.getInstance().getStatus());
        assertEquals(server.url() + "/terms/service", loadedPage(dialog));
        assertEquals(List.of("opened"), events);

        // Button 1 alone leaves the dialog open; only after button 3 as well does it close, with
        // one closed event.
        button(dialog, 1).performClick();
        assertTrue(dialog.isShowing());
        button(dialog, 3).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("opened", "closed"), events);

        // Once agreed, a second show reports closed at once and opens no new dialog.
        tos.show(TermsOfService.TERMS_OF_SERVICE, listener);
        assertEquals(List.of("opened", "closed", "closed"), events);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancellingTheTermsFails() {
        signIn("KR");
        tos.show(TermsOfService.TERMS_OF_SERVICE, listener);
        TermsOfServiceDialog dialog = awaitDialog(TermsOfServiceDialog.class);
        // Button 2 cancels, which reports failed.
        button(dialog, 2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("opened", "failed"), events);
    }

    @Test
    public void locationTermsInKoreaAskTheServer() {
        String player = signIn("KR");
        tos.show(TermsOfService.LOCATION_INFO, listener);
        TermsOfServiceDialog dialog = awaitDialog(TermsOfServiceDialog.class);
        assertEquals(server.url() + "/terms/lbs", loadedPage(dialog));
        button(dialog, 1).performClick();
        awaitEvent("closed");
        // Agreeing in the dialog is recorded locally for this player.
        assertTrue(TosDataManager.getLocalLBSAgreement(activity, player));

        SessionImpl.getInstance().signOut();
        player = signIn("KR");
        // With the agreement already on the server, the next player's show closes without a dialog
        // and caches the server's record.
        server.lbsAgreements.add(player);
        events.clear();
        tos.show(TermsOfService.LOCATION_INFO, listener);
        awaitEvent("closed");
        assertTrue(TosDataManager.getServerLBSAgreement(activity, player));
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void locationTermsFailOnAServerErrorAndCloseOutsideKorea() {
        String player = signIn("KR");
        // A mismatched game token on the server is expected to make the location request fail.
        server.gameTokens.put(player, "another");
        tos.show(TermsOfService.LOCATION_INFO, listener);
        awaitEvent("failed");

        events.clear(); // an answer that is not JSON fails too
        // agreementUrl is pointed at the HTML terms page to get a non-JSON answer; finally puts
        // the usual URL back because the server is shared.
        server.constants.put("agreementUrl", server.url() + "/terms/lbs");
        try {
            SessionImpl.getInstance().signOut();
            signIn("KR");
            tos.show(TermsOfService.LOCATION_INFO, listener);
            awaitEvent("failed");
        } finally {
            server.constants.put("agreementUrl", server.url() + "/lbs/agreement");
        }

        SessionImpl.getInstance().signOut();
        // Outside KR the location terms close without a request.
        signIn("US");
        tos.show(TermsOfService.LOCATION_INFO, listener);
        awaitEvent("closed");
    }

    @Test
    public void anAdultInACoppaCountryAgrees() {
        String player = signIn("US");
        tos.show(TermsOfService.COPPA, listener);
        ChildrenPrivacyProtectionAge age = awaitDialog(ChildrenPrivacyProtectionAge.class);
        button(age, 1).performClick();
        awaitEvent("closed");
        // Choosing adult with button 1 stores COPPA status 2 and sends a log containing
        // SELECT_ABOVE_AGE.
        assertEquals(2, TosDataManager.getCoppaStatus(activity, player));
        await(() -> server.logs.stream().anyMatch(log -> log.contains("SELECT_ABOVE_AGE")));
    }

    @Test
    public void aChildGivesTheParentsEmail() throws Exception {
        String player = signIn("US");
        tos.show(TermsOfService.COPPA, listener);
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN")); // "zh_CN_#Hans": its '#' must not end the query
        ChildrenPrivacyProtectionEmail email;
        try {
            // The locale is switched while button 0 opens the email dialog, since that dialog's
            // URL takes the language then; finally restores it for other tests.
            button(awaitDialog(ChildrenPrivacyProtectionAge.class), 0).performClick();
            email = awaitDialog(ChildrenPrivacyProtectionEmail.class);
        } finally {
            Locale.setDefault(saved);
        }
        // The language parameter must keep the '#' as %23, with the parameters in this order.
        assertTrue(loadedPage(email), loadedPage(email).contains("playerId=" + player + "&language=zh_CN_%23Hans&"));
        assertTrue(loadedPage(email).endsWith("&countryCode=US&coppaAge=13"));

        // Posts the parent's email as the page form would, then follows the callback the answer
        // carries.
        followPage(email, server.url() + "/coppa/parent", "playerId=" + player + "&email=parent%40mail.example");
        awaitEvent("closed");
        assertEquals("parent@mail.example", server.parentEmails.get(player));
        // After the email the status is 4 and the age 13, matching coppaAge in the page URL.
        assertEquals(4, TosDataManager.getCoppaStatus(activity, player));
        assertEquals(13, TosDataManager.getCoppaAge(activity, player));
    }

    @Test
    public void aChildWhoseParentCancelledIsTold() {
        String player = signIn("US");
        // Local status 4 with server status 5: showing raises an alert titled with nm_tos_cpp_6
        // instead of the age dialog.
        TosDataManager.setCoppaStatus(activity, player, 4);
        server.coppaStates.put(player, 5);
        tos.show(TermsOfService.COPPA, listener);
        awaitEvent("opened");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(Utils.getStringId(activity, "nm_tos_cpp_6")), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("opened", "closed"), events);
        // Confirming starts the parentCanceled deep link and caches the server's status 5.
        assertEquals("zalvovan://termsofservice/coppa/parentCanceled", startedDeepLink().toString());
        assertEquals(5, TosDataManager.getCoppaStatus(activity, player));
    }

    @Test
    public void coppaClosesOutsideItsCountriesOrWhenDisabled() {
        String player = signIn("KR");
        tos.show(TermsOfService.COPPA, listener);
        awaitEvent("closed");
        // KR is outside the COPPA countries, so status 2 is stored without asking.
        assertEquals(2, TosDataManager.getCoppaStatus(activity, player));

        SessionImpl.getInstance().signOut();
        // With useCoppa false even US closes without the age dialog.
        server.constants.put("useCoppa", "false");
        signIn("US");
        events.clear();
        tos.show(TermsOfService.COPPA, listener);
        awaitEvent("closed");
        assertFalse(ShadowDialog.getLatestDialog() instanceof ChildrenPrivacyProtectionAge);
    }

    @Test
    public void buyLimitNeedsASignedInPlayer() {
        tos.show(TermsOfService.BUY_LIMIT, listener);
        // Without a signed-in player the show fails at once, with no wait.
        assertEquals(List.of("failed"), events);
    }

    @Test
    public void withoutALevelTheBuyLimitPageSetsIt() throws Exception {
        String player = signIn("KR");
        tos.show(TermsOfService.BUY_LIMIT, listener);
        BuyLimitDialog dialog = awaitDialog(BuyLimitDialog.class);
        // Reads the loaded page and picks its select link ending in level=1, which followPage then
        // requests.
        Matcher link = Pattern.compile("href='(/buylimit/select[^']*level=1)'").matcher(
                new String(StandInServer.readAll(new URL(loadedPage(dialog)).openStream()), StandardCharsets.UTF_8));
        assertTrue(link.find());
        followPage(dialog, server.url() + link.group(1), null);
        awaitEvent("closed");
        assertEquals(1, TosDataManager.getBuyLimitLevel(activity, player));
        // The stored expiry must equal element 1 of the server's level and expiry pair for this
        // player.
        assertEquals(server.buyLimits.get(player)[1], TosDataManager.getBuyLimitExpire(activity, player));
    }

    @Test
    public void anExpiredCachedLevelAsksTheServer() {
        String player = signIn("KR");
        TosDataManager.setBuyLimitLevel(activity, player, 1);
        // A cached level whose expiry lies a second in the past is stale, so the server's level 2
        // replaces it without a dialog.
        TosDataManager.setBuyLimitExpire(activity, player, System.currentTimeMillis() - 1000);
        server.buyLimits.put(player, new long[] {2, System.currentTimeMillis() + 100000});
        tos.show(TermsOfService.BUY_LIMIT, listener);
        awaitEvent("closed");
        assertEquals(2, TosDataManager.getBuyLimitLevel(activity, player));
        assertFalse(ShadowDialog.getLatestDialog() instanceof BuyLimitDialog);
    }

    @Test
    public void deepLinksAnswerTheirCallbacks() {
        String player = signIn("KR");
        tos.onDeepLink(Uri.parse("zalvovan://tos/buylimit/isshow?host=game://isshow&x=1"));
        // The host parameter names the link to answer; the other parameters, here x=1, pass
        // through and isShow is appended.
        assertEquals("game://isshow?x=1&isShow=true", startedDeepLink().toString());

        server.buyLimits.put(player, new long[] {0, System.currentTimeMillis() + 100000});
        tos.onDeepLink(Uri.parse("zalvovan://tos/buylimit/level?host=game://level"));
        // The level comes from the server, so the answer arrives later; peek waits for it without
        // taking the intent.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("game://level?buyLimitLevel=0", startedDeepLink().toString());

        tos.onDeepLink(Uri.parse("zalvovan://tos/show?location=4&showResult=game://shown&k=v"));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The show link answers showResult with its own extra parameters, then result 1 and the
        // level.
        assertEquals("game://shown?k=v&result=1&buyLimitLevel=0", startedDeepLink().toString());
    }

    @Test
    public void deepLinkErrorsShowTheirCodes() {
        // Each link is paired with the code at the same index, and each must raise an alert with
        // the unexpected-error text followed by that code.
        String[] links = {null, "zalvovan://tos", "zalvovan://tos/nothing", "zalvovan://tos/show?location=x",
                "zalvovan://tos/show?location=1", "zalvovan://tos/buylimit/level", "zalvovan://tos/buylimit/isshow",
                "zalvovan://tos/show?location=4&showResult=game://shown"};
        String[] codes = {"-5110100", "-5110101", "-5110102", "-5111101", "-5111102", "-5112101", "-5113101", "-5111001"};
        for (int i = 0; i < links.length; i++) {
            tos.onDeepLink(links[i] == null ? null : Uri.parse(links[i]));
            assertEquals(activity.getString(Utils.getStringId(activity, "nm_tos_unexpected_error")) + " [" + codes[i] + "]", alertMessage());
        }
        // Only the last link names a showResult target, so it alone also starts a deep link
        // carrying its error code and result 2.
        assertEquals("game://shown?errorCode=-5111001&result=2", startedDeepLink().toString());
    }

    @Test
    public void executeAnswersUnityThroughTheBridge() throws Exception {
        signIn("KR");
        // Handler number 5 set here comes back as handlerNum in each reply.
        NMGTermsOfServiceUnity.nmg_terms_of_service_setTermsOfServiceListener(5);
        assertEquals(1, NMGTermsOfServiceUnity.nmg_terms_of_service_execute(TermsOfService.Action.GET_COPPA_STATUS, null));
        assertEquals(1, NMGTermsOfServiceUnity.nmg_terms_of_service_execute(TermsOfService.Action.BUY_LIMIT_LEVEL, "{}"));
        // An unknown action returns -999; the two valid actions return 1 and reply later through
        // Unity messages.
        assertEquals(-999, NMGTermsOfServiceUnity.nmg_terms_of_service_execute(99, null));
        await(() -> ShadowLog.getLogsForTag("Unity").size() == 2);

        JSONObject coppa = new JSONObject(unityMessage(0));
        assertEquals(5, coppa.getInt("handlerNum"));
        assertEquals(2, coppa.getInt("responseType"));
        assertEquals(1, coppa.getJSONObject("responseDictionary").getInt("coppaStatus"));
        JSONObject buyLimit = new JSONObject(unityMessage(1));
        assertEquals(1, buyLimit.getInt("responseType"));
        // A player with no level set reads as -1.
        assertEquals(-1, buyLimit.getJSONObject("responseDictionary").getInt("buyLimitLevel"));

        SessionImpl.getInstance().signOut();
        // Without a session the call returns -1 immediately.
        assertEquals(-1, NMGTermsOfServiceUnity.nmg_terms_of_service_execute(TermsOfService.Action.BUY_LIMIT_LEVEL, null));
        assertTrue(NMGTermsOfServiceUnity.nmg_terms_of_service_removeTermsOfServiceListener());
    }

    private static String unityMessage(int index) {
        String sent = ShadowLog.getLogsForTag("Unity").get(index).msg;
        assertTrue(sent, sent.startsWith("NMGUnityPlayer.OnMessage("));
        // Strips the OnMessage( prefix and the closing parenthesis, leaving the JSON argument.
        return sent.substring(sent.indexOf('(') + 1, sent.length() - 1);
    }

    @Test
    public void signedSessionRegistersThePendingLocationAgreementAndLogsANewVersionOnce() throws Exception {
        String player = signIn("KR");
        TosDataManager.setLocalLBSAgreement(activity, player);
        long before = versionLogs();
        // On a signed session the locally kept location agreement is sent to the server, and one
        // terms version log goes out.
        tos.onSignedSession();
        await(() -> TosDataManager.getServerLBSAgreement(activity, player) && versionLogs() == before + 1);
        assertTrue(server.lbsAgreements.contains(player));

        tos.onSignedSession();
        // After a second signed session, the sleep and recount check that the version was not
        // logged again.
        Thread.sleep(300);
        assertEquals(before + 1, versionLogs());
    }

    private long versionLogs() {
        // Counts the received batches that mention serviceVersion with the current VERSION.
        return server.logs.stream().filter(log -> log.contains("\"serviceVersion\":\"" + TermsOfService.VERSION)).count();
    }

    @Test
    public void updatedSessionRefreshesCoppaAndBuyLimit() {
        String player = signIn("US");
        server.coppaStates.put(player, 4);
        server.buyLimits.put(player, new long[] {2, System.currentTimeMillis() + 100000});
        // onUpdatedSession(4) sets status 6 at once; the server refresh later replaces it with 4
        // and the level with 2.
        tos.onUpdatedSession(4);
        assertEquals(6, TosDataManager.getCoppaStatus(activity, player));
        await(() -> TosDataManager.getCoppaStatus(activity, player) == 4 && TosDataManager.getBuyLimitLevel(activity, player) == 2);
    }
}
