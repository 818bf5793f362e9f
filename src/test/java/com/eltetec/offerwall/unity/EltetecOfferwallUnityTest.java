/*
 * Exercises the Unity bridges for the offerwall screen, the point balance and the popup ads. Every
 * bridge reports through a listener that appends to the shared heard list, so each test ends by
 * comparing the full callback sequence. The tests clear the user info held by the EltetecOfferwall
 * singleton to reach the uninitialized path, and call the bridge's init with app and user to set
 * it again.
 */
package com.eltetec.offerwall.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.eltetec.offerwall.EltetecOfferwall;
import com.eltetec.offerwall.OfferwallTestBase;
import com.eltetec.offerwall.ad.ad_popup.EltetecAdPopupActivity;
import com.eltetec.offerwall.ui.EltetecOfferwallActivity;
import com.eltetec.offerwall.utils.loader.EltetecAdPopupListener;
import com.eltetec.offerwall.utils.loader.EltetecOfferwallPointListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EltetecOfferwallUnityTest extends OfferwallTestBase {
    private final Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The three offerwall callbacks log loaded, error and closed; the point and popup listeners
     * log their results and messages the same way.
     */
    private final EltetecOfferwallUnityListener listener = new EltetecOfferwallUnityListener() {
        public void onOfferwallLoadComplete() { heard.add("loaded"); }
        public void onOfferwallLoadError() { heard.add("error"); }
        public void onOfferwallClosed() { heard.add("closed"); }
    };
    private final EltetecOfferwallPointListener points = new EltetecOfferwallPointListener() {
        public void onReceivePoint(int point) { heard.add("point " + point); }
        public void onErrorReceivePoint(String message) { heard.add("point error " + message); }
        public void onResultPoint(int point) { heard.add("left " + point); }
        public void onErrorResultPoint(String message) { heard.add("use error " + message); }
    };
    private final EltetecAdPopupListener popups = type -> heard.add("notFound " + type);

    @Test
    public void offerwallBridgeRelaysLoadedErrorAndClosed() {
        EltetecOfferwallUnity bridge = new EltetecOfferwallUnity(unity, listener);
        bridge.init("app1", "user1");
        // The bridge starts EltetecOfferwallActivity on the host; the test builds that screen from
        // the started intent, and loaded arrives asynchronously.
        bridge.startOfferwall();
        Intent intent = shadowOf(unity).getNextStartedActivity();
        EltetecOfferwallActivity screen = Robolectric.buildActivity(EltetecOfferwallActivity.class, intent).setup().get();
        waitFor(() -> heard.size() == 1);
        // The back key closes the screen, which reports closed.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        // A screen built from an empty intent reports error to the same listener, even though the
        // bridge did not start it.
        Robolectric.buildActivity(EltetecOfferwallActivity.class, new Intent()).setup();
        idle();
        assertEquals("[loaded, closed, error]", heard.toString());

        bridge.release();
        EltetecOfferwall.getInstance().setuserInfo(null);
        // With the user info cleared, a new bridge reports error straight from startOfferwall,
        // with no wait.
        new EltetecOfferwallUnity(unity, listener).startOfferwall();
        assertEquals("[loaded, closed, error, error]", heard.toString());
    }

    @Test
    public void pointBridgeReportsBalanceRefusalAndUninitialized() {
        EltetecOfferwall.getInstance().setuserInfo(null);
        EltetecOfferwallUnityPoint bridge = new EltetecOfferwallUnityPoint(unity, points);
        // Before init both calls fail at once with the uninitialized message.
        bridge.getPoint();
        bridge.usePoint(10);
        // User2 holds 0 points: getPoint reports point 0, and using 10 is refused with a message
        // that carries the balance.
        bridge.init("app1", "user2");
        bridge.getPoint();
        waitFor(() -> heard.size() == 3);
        bridge.usePoint(10);
        waitFor(() -> heard.size() == 4);
        assertEquals("[point error Eltetec uninitialized, use error Eltetec uninitialized, point 0, use error not enough points: 0]", heard.toString());
    }

    @Test
    public void popupBridgeShowsTheAdsOrReportsNone() {
        EltetecOfferwall.getInstance().setuserInfo(null);
        EltetecOfferwallUnityAdPopup bridge = new EltetecOfferwallUnityAdPopup(unity, popups);
        // Without user info, startOpenAd reports notFound open; after init the same call starts
        // EltetecAdPopupActivity.
        bridge.startOpenAd();
        bridge.init("app1", "user1");
        bridge.startOpenAd();
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent, because getNextStartedActivity
        // removes it from the queue as it returns it.
        waitFor(() -> (next[0] = shadowOf(unity).getNextStartedActivity()) != null);
        assertEquals(EltetecAdPopupActivity.class.getName(), next[0].getComponent().getClassName());
        // With the close ad removed on the server, startCloseAd reports notFound close.
        server.removeAd("close");
        bridge.startCloseAd();
        waitFor(() -> heard.size() == 2);
        assertEquals("[notFound open, notFound close]", heard.toString());
    }
}
