/*
 * Drives the EltetecOfferwall singleton under Robolectric against the test server that the base
 * class starts before each test. Assertions read the server's recorded joins, devices and
 * inquiries. Each test calls one public entry point: init, starting the offerwall screen, the
 * embedded view, or the point calls. It then pumps the main looper with waitFor until the loaders'
 * answers land, and checks views, broadcast actions, started intents or server records. Settings
 * such as orientation or offerwall type are put on the shared instance first, because only what is
 * built afterwards shows their effect.
 */
package com.eltetec.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.eltetec.offerwall.data.UserInfo;
import com.eltetec.offerwall.ui.EltetecOfferwallActivity;
import com.eltetec.offerwall.ui.EltetecPermissionActivity;
import com.eltetec.offerwall.utils.loader.EltetecOfferwallPointListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EltetecOfferwallTest extends OfferwallTestBase {
    /**
     * The same object the base class resets and initialises as "app1"/"user1" before every test,
     * so each test starts from that user.
     */
    private final EltetecOfferwall offerwall = EltetecOfferwall.getInstance();

    @Test
    public void initFillsUserInfoAndBatterySnapshotAndRefusesEmptyKeys() {
        // Battery intent with level 80, USB plugging and a present battery. The user info is
        // expected to turn these extras into its "battery" and "plugType" params.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_PRESENT, true);
        app.sendBroadcast(battery);
        UserInfo info = offerwall.getUserInfo();
        // The battery param is filled only when the broadcast reaches the receiver that init
        // registered, so the test waits rather than reading at once.
        waitFor(() -> info.toParams().get("battery") != null);
        assertEquals("app1", info.getAppKey());
        assertEquals("com.zalvovan.mpoker", info.toParams().get("package"));
        // Matched as a substring, so other text around "level:80,plugged:USB,present:true" does
        // not fail the check.
        assertTrue(info.toParams().get("battery").contains("level:80,plugged:USB,present:true"));
        assertEquals("USB", info.toParams().get("plugType"));
        // one snapshot: the receiver is gone after it
        app.sendBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 20));
        // Idling delivers the level-20 broadcast; the value still reading level:80 afterwards
        // shows that the second broadcast was not taken in.
        idle();
        assertTrue(info.toParams().get("battery").contains("level:80"));

        // A re-init with an empty app key must leave the user info equal to what it was before.
        offerwall.init(app, "", "user2");
        assertEquals(info, offerwall.getUserInfo());
    }

    /**
     * Starts the screen through the offerwall and takes the intent it launched from the
     * application. It then builds the activity through its lifecycle with that very intent, so
     * whatever extras the offerwall put on it reach the screen.
     */
    private ActivityController<EltetecOfferwallActivity> startOfferwallScreen() {
        offerwall.startEltetecOfferwallActivity(app);
        Intent intent = nextStarted();
        assertEquals(EltetecOfferwallActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EltetecOfferwallActivity.class, intent).setup();
    }

    @Test
    public void offerwallScreenShowsServerOffersAndBroadcasts() {
        EltetecOfferwallActivity activity = startOfferwallScreen().get();
        ViewGroup list = activity.findViewById(R.id.layout_eltetec_offerwall_list);
        // For the default type the server answers with two offers; the rows appear only after the
        // loader returns.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Tower Quest", ((TextView) list.getChildAt(0).findViewById(R.id.text_eltetec_offer_title)).getText().toString());
        assertEquals("Install and open it once", ((TextView) list.getChildAt(1).findViewById(R.id.text_eltetec_offer_comment)).getText().toString());
        // broadcast() adds the action prefix itself, so only the suffix is passed.
        assertTrue(broadcast("ELTETEC_OFFERWALL_SUCCESS"));

        // The back key must both broadcast the close and finish the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(broadcast("ELTETEC_OFFERWALL_CLOSED"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offerwallScreenWithoutUserInfoOrServerBroadcastsError() {
        // Built from an empty intent, the screen has no user info: it finishes during setup and
        // broadcasts an error.
        EltetecOfferwallActivity bare = Robolectric.buildActivity(EltetecOfferwallActivity.class, new Intent()).setup().get();
        assertTrue(bare.isFinishing());
        assertTrue(broadcast("ELTETEC_OFFERWALL_ERROR"));

        // Clears recorded broadcasts so that the error check below sees only the failed load's
        // broadcast.
        shadowOfApp().clearBroadcastIntents();
        // Points the API at an address where the request fails, so the screen must broadcast ERROR
        // and never SUCCESS.
        com.eltetec.offerwall.utils.loader.ServerApi.baseUrl = "http://127.0.0.1:1";
        startOfferwallScreen();
        waitFor(() -> broadcast("ELTETEC_OFFERWALL_ERROR"));
        assertFalse(broadcast("ELTETEC_OFFERWALL_SUCCESS"));

        // With no user info, starting the screen only shows the "not init" toast and launches
        // nothing.
        offerwall.setuserInfo(null);
        offerwall.startEltetecOfferwallActivity(app);
        assertEquals(app.getString(R.string.eltetec_offerwall_not_init), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOfApp().getNextStartedActivity());
    }

    private org.robolectric.shadows.ShadowApplication shadowOfApp() {
        return org.robolectric.Shadows.shadowOf(app);
    }

    @Test
    public void settingsReachTheScreen() {
        // Here false orientation ends up as SCREEN_ORIENTATION_SENSOR_LANDSCAPE. Full screen sets
        // FLAG_FULLSCREEN on the window. Top contact position shows the top contact text and hides
        // the bottom one.
        offerwall.setOrientation(false);
        offerwall.setOfferwallFullScreen(true);
        offerwall.setContactPositionTop(true);
        EltetecOfferwallActivity activity = startOfferwallScreen().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Masks out the single flag bit, because other window flags may be set too.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_eltetec_offerwall_contact_top).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.text_eltetec_offerwall_contact_bottom).getVisibility());
    }

    @Test
    public void embeddedViewRefreshesWithOfferwallTypeAndAsksToClose() {
        // The embedded view loads the same two offers as the full screen.
        View view = offerwall.getEltetecOfferwallView(app);
        ViewGroup list = view.findViewById(R.id.layout_eltetec_offerwall_list);
        waitFor(() -> list.getChildCount() == 2);

        // A one-element array lets the lambda set the flag, since captured locals must be
        // effectively final.
        boolean[] closed = {false};
        // With type 2, the refresh reloads the list and the server returns only "Word Garden". The
        // callback given to refresh runs when the view's close text is clicked.
        offerwall.setOfferwallType(2);
        offerwall.refreshOfferwall(() -> closed[0] = true);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Word Garden", ((TextView) list.getChildAt(0).findViewById(R.id.text_eltetec_offer_title)).getText().toString());
        view.findViewById(R.id.text_eltetec_offerwall_close).performClick();
        assertTrue(closed[0]);
    }

    @Test
    public void tapJoinsAndOpensStoreOnlyWithPermissions() {
        View view = offerwall.getEltetecOfferwallView(app);
        ViewGroup list = view.findViewById(R.id.layout_eltetec_offerwall_list);
        waitFor(() -> list.getChildCount() == 2);

        // Without the two ad permissions, a tap opens the permission screen and sends no join.
        list.getChildAt(0).performClick();
        assertEquals(EltetecPermissionActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(server.joins.isEmpty());

        // Once they are granted, the same tap records the join "app1/user1/tower" and opens the
        // store page for the offer's package.
        grantAdPermissions();
        list.getChildAt(0).performClick();
        assertEquals("market://details?id=com.example.towerquest", nextStarted().getDataString());
        assertEquals("[app1/user1/tower]", server.joins.toString());
    }

    @Test
    public void pointsAreReadAndSpentOnlyWithinTheBalance() {
        // Permissions are granted first, so tapping the second offer records its join with no
        // permission detour.
        grantAdPermissions();
        View view = offerwall.getEltetecOfferwallView(app);
        ViewGroup list = view.findViewById(R.id.layout_eltetec_offerwall_list);
        waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(1).performClick();
        waitFor(() -> server.joins.size() == 1);

        // Each callback appends a tagged line to heard, so the answers end up in one list in
        // arrival order.
        EltetecOfferwallPointListener listener = new EltetecOfferwallPointListener() {
            public void onReceivePoint(int point) { heard.add("point " + point); }
            public void onErrorReceivePoint(String message) { heard.add("error " + message); }
            public void onResultPoint(int point) { heard.add("left " + point); }
            public void onErrorResultPoint(String message) { heard.add("refused " + message); }
        };
        offerwall.getPoint(app, listener);
        waitFor(() -> heard.size() == 1);
        // Trace: the balance reads 100, spending 30 reports 70 left, and spending 71 exceeds 70
        // and is refused with "not enough points: 70". Waiting for heard to grow by one after each
        // call keeps the answers in call order.
        offerwall.usePoint(app, 30, listener);
        waitFor(() -> heard.size() == 2);
        offerwall.usePoint(app, 71, listener);
        waitFor(() -> heard.size() == 3);
        assertEquals("[point 100, left 70, refused not enough points: 70]", heard.toString());
    }
}
