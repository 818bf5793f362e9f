/*
 * Unity bridge that shows open and close popup ads through the EltetecOfferwall instance. The
 * setters forward window and permission settings, and the two start methods each require the
 * offerwall to already hold non-empty app and user keys. Each request carries its placement tag,
 * "open" or "close", and the same tag comes back through adNotFound when the checks fail.
 */
package com.eltetec.offerwall.unity;

import android.app.Activity;
import android.text.TextUtils;

import com.eltetec.offerwall.EltetecOfferwall;
import com.eltetec.offerwall.utils.log.Logger;
import com.eltetec.offerwall.utils.loader.EltetecAdPopupListener;

public class EltetecOfferwallUnityAdPopup {
    private static final String logTag = EltetecOfferwallUnityAdPopup.class.getSimpleName();

    private EltetecAdPopupListener listener;
    private Activity activity;

    private EltetecOfferwall offerwall;

    public EltetecOfferwallUnityAdPopup(Activity activity, EltetecAdPopupListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    private void ensureOfferwall() {
        if (offerwall == null) {
            offerwall = EltetecOfferwall.getInstance();
        }
    }

    public void init(String appKey, String userKey) {
        Logger.info(logTag, "init : p=" + appKey + ", u=" + userKey);
        if (activity == null || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(userKey))
            return;

        ensureOfferwall();
        offerwall.init(activity, appKey, userKey);
    }

    public void setPopupFullScreen(boolean isFullScreen) {
        // Uses the same full-screen flag as the offerwall screen, so this setting also affects the
        // offerwall.
        Logger.info(logTag, "setPopupFullScreen : " + isFullScreen);
        ensureOfferwall();
        offerwall.setOfferwallFullScreen(isFullScreen);
    }

    public void setOrientationPortrait(boolean isPortrait) {
        Logger.info(logTag, "setOrientationPortrait : " + isPortrait);
        ensureOfferwall();
        offerwall.setOrientation(isPortrait);
    }

    public void setShowPermissionPopup(boolean show) {
        Logger.info(logTag, "setShowPermissionPopup : " + show);
        ensureOfferwall();
        offerwall.setShowPermissinPopup(show);
    }

    public void startOpenAd() {
        Logger.info(logTag, "startOpenAd");
        ensureOfferwall();
        // Unlike the other bridges the listener is not checked here; it is passed on and also used
        // in the failure branch.
        if (activity != null && offerwall.getUserInfo() != null && !TextUtils.isEmpty(offerwall.getUserInfo().getAppKey()) &&
                !TextUtils.isEmpty(offerwall.getUserInfo().getUserKey())) {
            offerwall.startOpenAd(activity, listener, "open");
        } else {
            listener.adNotFound("open");
        }
    }

    public void startCloseAd() {
        Logger.info(logTag, "startCloseAd");
        ensureOfferwall();
        if (activity != null && offerwall.getUserInfo() != null && !TextUtils.isEmpty(offerwall.getUserInfo().getAppKey()) &&
                !TextUtils.isEmpty(offerwall.getUserInfo().getUserKey())) {
            offerwall.startCloseAd(activity, listener, "close");
        } else {
            listener.adNotFound("close");
        }
    }
}
