/*
 * Unity bridge that loads a banner ad through the EltetecOfferwall instance and shows it in the
 * given activity. Position and height are kept locally with bottom placement and the default
 * height until set, and are read only when an ad arrives. showBanner checks that the offerwall
 * already holds non-empty app and user keys, then requests an ad tagged "banner"; a loaded item is
 * shown in a BannerAdView that is created once and reused. dismissBanner hides the view on the UI
 * thread, and release destroys it.
 */
package com.eltetec.offerwall.unity;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.eltetec.offerwall.EltetecOfferwall;
import com.eltetec.offerwall.ad.banner.BannerAdView;
import com.eltetec.offerwall.ad.model.AdInfo;
import com.eltetec.offerwall.ad.model.AdItem;
import com.eltetec.offerwall.utils.log.Logger;
import com.eltetec.offerwall.utils.loader.AdLoadCallback;
import com.eltetec.offerwall.utils.loader.EltetecAdBannerListener;

public class EltetecOfferwallUnityAdBanner {
    private static final String logTag = EltetecOfferwallUnityAdBanner.class.getSimpleName();

    private EltetecAdBannerListener listener;
    private Activity activity;

    private EltetecOfferwall offerwall;

    private BannerAdView bannerView;

    /**
     * Only AdInfo.BANNER_POSITION_TOP or AdInfo.BANNER_POSITION_BOTTOM, as enforced by
     * setBannerPosition.
     */
    private int position;
    private int height;

    public EltetecOfferwallUnityAdBanner(Activity activity, EltetecAdBannerListener listener) {
        this.activity = activity;
        this.listener = listener;

        position = AdInfo.BANNER_POSITION_BOTTOM;
        height = AdInfo.BANNER_DEFAULT_HEIGHT;
    }

    private void ensureOfferwall() {
        if (offerwall == null) {
            offerwall = EltetecOfferwall.getInstance();
        }
    }

    public void init(String appKey, String userKey) {
        Logger.info(logTag, "init : p=" + appKey + ", u=" + userKey);
        // Returns silently, so a later showBanner reports adNotFound because the user keys are
        // missing.
        if (activity == null || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(userKey))
            return;

        ensureOfferwall();
        offerwall.init(activity, appKey, userKey);
    }

    public void release() {
        Logger.info(logTag, "release");
        if (bannerView != null) {
            bannerView.destroy();
        }
    }

    public void setOrientationPortrait(boolean isPortrait) {
        Logger.info(logTag, "setOrientationPortrait : " + isPortrait);
        ensureOfferwall();
        offerwall.setOrientation(isPortrait);
    }

    public void setOfferwallFullScreen(boolean isFullScreen) {
        Logger.info(logTag, "setOfferwallFullScreen : " + isFullScreen);
        ensureOfferwall();
        offerwall.setOfferwallFullScreen(isFullScreen);
    }

    public void setBannerPosition(int position) {
        // Any value other than the top constant becomes bottom; for example passing 5 gives
        // BANNER_POSITION_BOTTOM.
        if (position == AdInfo.BANNER_POSITION_TOP)
            this.position = AdInfo.BANNER_POSITION_TOP;
        else
            this.position = AdInfo.BANNER_POSITION_BOTTOM;
    }

    public void setShowPermissionPopup(boolean show) {
        Logger.info(logTag, "setShowPermissionPopup : " + show);
        ensureOfferwall();
        offerwall.setShowPermissinPopup(show);
    }

    public void setBannerHeight(int height) {
        // Stored without checks and applied at the next loaded ad.
        this.height = height;
    }

    public void showBanner() {
        Logger.debug(logTag, "showBanner");
        ensureOfferwall();
        // Every failing condition, including a missing listener, leads to adNotFound when a
        // listener exists and to nothing otherwise.
        if (activity != null && offerwall.getUserInfo() != null && !TextUtils.isEmpty(offerwall.getUserInfo().getAppKey()) &&
                !TextUtils.isEmpty(offerwall.getUserInfo().getUserKey()) && listener != null) {
            offerwall.getBannerAd(activity, new AdLoadCallback() {
                @Override
                public void onAdNotFound() {
                    Logger.error(logTag, "adNotFound");
                    listener.adNotFound();
                }

                @Override
                public void onAdLoaded(AdItem item) {
                    // A null item is reported the same way as no ad at all.
                    if (item == null) {
                        listener.adNotFound();
                        return;
                    }

                    // The view is made on the first loaded ad and reused, so later ads replace the
                    // content of the same banner.
                    if (bannerView == null) {
                        bannerView = new BannerAdView(activity, listener);
                    }
                    // position and height are read now, so setter calls made before the ad arrives
                    // still take effect.
                    bannerView.show(item, position, height);
                    bannerView.attach();
                }
            }, "banner");
        } else {
            if (listener != null)
                listener.adNotFound();
        }
    }

    public void dismissBanner() {
        Logger.debug(logTag, "dismissBanner");
        try {
            // Hiding the view is posted to the activity's UI thread; a null activity throws here
            // and is caught below.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bannerView != null) {
                        bannerView.hide();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showMessage(String message) {
        try {
            if (activity != null && !TextUtils.isEmpty(message))
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
