/*
 * Tests the ad popup activity as launched through startOpenAd and startCloseAd. popup() launches
 * one, builds the activity from the started intent and waits until the image from the test server
 * is set. The tests cover the open popup's once-a-day rule, the join and store opening behind the
 * close popup's positive button, and the permission screen's result when permissions are missing.
 * Outcomes are read from broadcasts, started intents and the server's devices and joins records.
 */
package com.eltetec.offerwall.ad.ad_popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltetec.offerwall.EltetecOfferwall;
import com.eltetec.offerwall.OfferwallTestBase;
import com.eltetec.offerwall.R;
import com.eltetec.offerwall.ui.EltetecPermissionActivity;
import com.eltetec.offerwall.utils.loader.EltetecAdPopupListener;
import com.eltetec.offerwall.utils.preference.PreferenceManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EltetecAdPopupActivityTest extends OfferwallTestBase {
    /**
     * Records "notFound <type>" in heard whenever no popup is shown.
     */
    private final EltetecAdPopupListener listener = type -> heard.add("notFound " + type);

    /** Starts the popup of a type as the program does, and waits for its image. */
    private EltetecAdPopupActivity popup(String type) {
        if (type.equals("open")) {
            EltetecOfferwall.getInstance().startOpenAd(app, listener, "open");
        } else {
            EltetecOfferwall.getInstance().startCloseAd(app, listener, "close");
        }
        Intent intent = nextStarted();
        EltetecAdPopupActivity activity = Robolectric.buildActivity(EltetecAdPopupActivity.class, intent).setup().get();
        ImageView image = activity.findViewById(R.id.image_eltetec_ad_popup_image);
        waitFor(() -> image.getDrawable() != null);
        // The image tag holds the URL it was loaded from, built from the server url and the popup
        // type.
        assertEquals(server.url() + "/offerwall/image/" + type + ".png", image.getTag());
        return activity;
    }

    @Test
    public void openPopupShowsOnceADayUntilNotToday() {
        // Stores a last-shown date one day (86,400,000 ms) back, so the open popup counts as not
        // yet shown today.
        PreferenceManager2.getInstance().putLong(app, "offerwall_ad_popup_date", System.currentTimeMillis() - 86_400_000L);
        EltetecAdPopupActivity activity = popup("open");
        TextView negative = activity.findViewById(R.id.text_eltetec_ad_popup_negative);
        assertEquals(app.getString(R.string.eltetec_ad_open_today_do_not_display), negative.getText().toString());
        // "Not today" broadcasts PRESSED_NEGATIVE and finishes. A later startOpenAd then starts
        // nothing and reports "notFound open" instead.
        negative.performClick();
        assertTrue(broadcast("PRESSED_NEGATIVE"));
        assertTrue(activity.isFinishing());

        EltetecOfferwall.getInstance().startOpenAd(app, listener, "open");
        assertEquals("[notFound open]", heard.toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        EltetecOfferwall.getInstance().setuserInfo(null); // as before init
        // Without user info the close ad is not shown either, and the listener hears "notFound
        // close".
        EltetecOfferwall.getInstance().startCloseAd(app, listener, "close");
        assertEquals("[notFound open, notFound close]", heard.toString());
    }

    @Test
    public void closePopupJoinsAfterTheDeviceCheckOrCloses() {
        // With permissions already held, the positive button goes straight to the device check and
        // the join; false orientation gives landscape.
        grantAdPermissions();
        EltetecOfferwall.getInstance().setOrientation(false);
        EltetecAdPopupActivity activity = popup("close");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(app.getString(R.string.eltetec_ad_close), ((TextView) activity.findViewById(R.id.text_eltetec_ad_popup_negative)).getText().toString());
        activity.findViewById(R.id.text_eltetec_ad_popup_positive).performClick();
        assertEquals("market://details?id=com.example.towerquest", nextStarted().getDataString());
        // The device is registered before the join, and both records must be present.
        assertEquals("[app1/user1/robolectric]", server.devices.toString());
        assertEquals("[app1/user1/tower]", server.joins.toString());
        assertTrue(broadcast("PRESSED_POSITIVE"));

        // A second close popup; its close layout broadcasts PRESSED_CLOSE.
        popup("close").findViewById(R.id.layout_eltetec_ad_popup_close).performClick();
        assertTrue(broadcast("PRESSED_CLOSE"));
    }

    @Test
    public void withoutPermissionsThePermissionScreenAnswers() {
        // No permissions here, so tapping the image starts the permission screen for a result,
        // tagged with from="popup".
        EltetecAdPopupActivity activity = popup("close");
        activity.findViewById(R.id.image_eltetec_ad_popup_image).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EltetecPermissionActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals("popup", asked.getStringExtra("from"));
        // A cancelled result counts as a close: PRESSED_CLOSE is broadcast and no join is sent.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(broadcast("PRESSED_CLOSE"));
        assertTrue(server.joins.isEmpty());
        // Drops leftover started intents, so that nextStarted inside the second popup() returns
        // that popup's intent.
        shadowOf(app).clearNextStartedActivities();

        EltetecAdPopupActivity again = popup("close");
        again.findViewById(R.id.text_eltetec_ad_popup_positive).performClick();
        // A RESULT_OK answer continues as a positive press. The join reaches the server from
        // another thread, so the test waits for it.
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitFor(() -> server.joins.size() == 1);
        assertTrue(broadcast("PRESSED_POSITIVE"));
    }
}
