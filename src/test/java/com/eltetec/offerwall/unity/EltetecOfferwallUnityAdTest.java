/*
 * Drives the Unity bridges for banner and native ads against a plain Activity that plays the Unity
 * player's part. The bridges add their views to that activity's content frame, report failures and
 * click results through listeners that append to the shared heard list, and turn clicks into joins
 * that the test server records plus a store launch. A banner click goes through
 * EltetecPermissionActivity while ad permissions are missing. Release is called from a separate
 * thread, as Unity would, and must detach the views.
 */
package com.eltetec.offerwall.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltetec.offerwall.EltetecOfferwall;
import com.eltetec.offerwall.OfferwallTestBase;
import com.eltetec.offerwall.R;
import com.eltetec.offerwall.ui.EltetecPermissionActivity;
import com.eltetec.offerwall.utils.loader.EltetecAdBannerListener;
import com.eltetec.offerwall.utils.loader.EltetecAdNativeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EltetecOfferwallUnityAdTest extends OfferwallTestBase {
    /**
     * Each test gets a fresh host; the bridges attach their views to its android.R.id.content
     * frame, which is where the assertions look them up.
     */
    private final Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Both listeners log into heard, so a test can compare the exact order of callbacks as one
     * list string.
     */
    private final EltetecAdBannerListener bannerListener = () -> heard.add("notFound");
    private final EltetecAdNativeListener nativeListener = new EltetecAdNativeListener() {
        public void adNotFound() { heard.add("notFound"); }
        public void onClickResult(boolean joined) { heard.add("click " + joined); }
    };

    /** Shows the banner through the bridge and waits for its image. */
    private ImageView showBanner(EltetecOfferwallUnityAdBanner bridge) {
        bridge.showBanner();
        // Two waits are needed: first for the view to be added, then for the image download to set
        // a drawable.
        waitFor(() -> unity.findViewById(R.id.image_eltetec_ad_banner) != null);
        ImageView banner = unity.findViewById(R.id.image_eltetec_ad_banner);
        waitFor(() -> banner.getDrawable() != null);
        // The tag records the address of the loaded image, which must be the server's banner image
        // path.
        assertEquals(server.url() + "/offerwall/image/banner.png", banner.getTag());
        return banner;
    }

    /** Calls the bridge as Unity does, from a thread of its own; then runs the UI thread. */
    private static void onUnityThread(Runnable call) {
        // The one-element array carries a throwable out of the lambda, since a lambda can only
        // capture effectively final locals; asserting it is null after join makes an exception on
        // that thread fail the test instead of being lost.
        Throwable[] thrown = new Throwable[1];
        Thread unityThread = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        unityThread.start();
        try {
            unityThread.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        assertNull(thrown[0]);
        // Lets the work the bridge posted to the UI thread run, so the caller can check the views
        // right after.
        idle();
    }

    @Test
    public void bannerShowsAtBottomOrTopWithItsHeightHidesAndGoes() {
        EltetecOfferwallUnityAdBanner bridge = new EltetecOfferwallUnityAdBanner(unity, bannerListener);
        // The height is set before the first show, so the first layout params already carry 150;
        // with no position set the banner sits at the bottom.
        bridge.setBannerHeight(150);
        ImageView banner = showBanner(bridge);
        assertEquals(unity.findViewById(android.R.id.content), banner.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertEquals(150, params.height);

        // Position 1 means the top; it takes effect on the next show, which reuses the same view,
        // as the TOP check on the same banner object shows.
        bridge.setBannerPosition(1);
        bridge.dismissBanner();
        assertEquals(View.GONE, banner.getVisibility());
        bridge.showBanner();
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

        onUnityThread(bridge::release);
        assertNull(banner.getParent());
        // An empty heard list means neither showing nor releasing reported notFound.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void bannerClickJoinsWithPermissionsOrAfterThePermissionScreen() {
        EltetecOfferwallUnityAdBanner bridge = new EltetecOfferwallUnityAdBanner(unity, bannerListener);
        ImageView banner = showBanner(bridge);
        // Without granted ad permissions the first click starts the permission screen with from
        // set to ad instead of joining.
        banner.performClick();
        Intent asked = nextStarted();
        assertEquals(EltetecPermissionActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals("ad", asked.getStringExtra("from"));
        Robolectric.buildActivity(EltetecPermissionActivity.class, asked).setup();
        // Refusing the dialog must send the PERMISSION_DENIED broadcast and record no join.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(broadcast("PERMISSION_DENIED"));
        assertTrue(server.joins.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        banner.performClick();
        asked = nextStarted();
        // Permissions are granted before the permission screen is built, so it passes straight
        // through, the join is sent and the store opens for the ad's package.
        grantAdPermissions();
        Robolectric.buildActivity(EltetecPermissionActivity.class, asked).setup();
        waitFor(() -> server.joins.size() == 1);
        assertEquals("market://details?id=com.example.towerquest", nextStarted().getDataString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With permissions held, a click joins and opens the store directly; the server then holds
        // the same join twice, so repeated joins are not merged.
        banner.performClick();
        assertEquals("market://details?id=com.example.towerquest", nextStarted().getDataString());
        assertEquals("[app1/user1/tower, app1/user1/tower]", server.joins.toString());
    }

    @Test
    public void bannerWithoutInitOrAdIsNotFound() {
        // Cleared user info leaves the bridge uninitialized; showBanner then reports notFound at
        // once, with no wait.
        EltetecOfferwall.getInstance().setuserInfo(null);
        EltetecOfferwallUnityAdBanner bridge = new EltetecOfferwallUnityAdBanner(unity, bannerListener);
        bridge.showBanner();
        assertEquals("[notFound]", heard.toString());
        bridge.init("app1", "user1");
        // After init the request reaches the server, but with the banner ad removed the second
        // notFound arrives asynchronously and no banner view is ever added.
        server.removeAd("banner");
        bridge.showBanner();
        waitFor(() -> heard.size() == 2);
        assertNull(unity.findViewById(R.id.image_eltetec_ad_banner));
    }

    @Test
    public void nativeAdIsBoundShownAndJoinedByItsAppKey() {
        grantAdPermissions();
        EltetecOfferwallUnityAdNative bridge = new EltetecOfferwallUnityAdNative(unity, nativeListener);
        // A click before any ad is loaded gives click false, as does a click with a key other than
        // the loaded ad's; only the tower click after loading joins, giving click true.
        bridge.nativeClick("tower");
        bridge.getNativeAd();
        waitFor(() -> unity.findViewById(R.id.layout_eltetec_ad_native) != null);
        assertEquals("Tower Quest", ((TextView) unity.findViewById(R.id.text_eltetec_ad_native_title)).getText().toString());
        ImageView image = unity.findViewById(R.id.image_eltetec_ad_native_image);
        waitFor(() -> image.getDrawable() != null);
        assertEquals(server.url() + "/offerwall/image/native.png", image.getTag());

        bridge.nativeClick("garden");
        bridge.nativeClick("tower");
        assertEquals("market://details?id=com.example.towerquest", nextStarted().getDataString());
        assertEquals("[app1/user1/tower]", server.joins.toString());
        assertEquals("[click false, click false, click true]", heard.toString());

        // Release from a separate thread must remove the native layout from the host.
        onUnityThread(bridge::release);
        assertNull(unity.findViewById(R.id.layout_eltetec_ad_native));
    }

    @Test
    public void nativeWithoutInitOrAdIsNotFound() {
        EltetecOfferwall.getInstance().setuserInfo(null);
        EltetecOfferwallUnityAdNative bridge = new EltetecOfferwallUnityAdNative(unity, nativeListener);
        // Called before init, this gives the first notFound; the second comes from the server
        // having no native ad.
        bridge.getNativeAd();
        bridge.init("app1", "user1");
        server.removeAd("native");
        bridge.getNativeAd();
        waitFor(() -> heard.size() == 2);
        assertEquals("[notFound, notFound]", heard.toString());
    }
}
