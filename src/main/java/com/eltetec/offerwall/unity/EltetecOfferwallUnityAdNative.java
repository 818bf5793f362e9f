/*
 * Unity bridge that loads a native ad through the EltetecOfferwall instance and forwards clicks on
 * it. getNativeAd checks that the offerwall already holds non-empty app and user keys and a
 * listener, then binds any loaded item into a NativeAdView that is created once and reused until
 * release. Unity reports clicks through nativeClick with a key, which is passed on to that view.
 * release destroys the view and clears it, so the next load builds a fresh one.
 */
package com.eltetec.offerwall.unity;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.eltetec.offerwall.EltetecOfferwall;
import com.eltetec.offerwall.ad.nativead.NativeAdView;
import com.eltetec.offerwall.ad.model.AdItem;
import com.eltetec.offerwall.utils.log.Logger;
import com.eltetec.offerwall.utils.loader.AdLoadCallback;
import com.eltetec.offerwall.utils.loader.EltetecAdNativeListener;

public class EltetecOfferwallUnityAdNative {
    private static final String logTag = EltetecOfferwallUnityAdNative.class.getSimpleName();

    private EltetecAdNativeListener listener;
    private Activity activity;

    private EltetecOfferwall offerwall;

    private NativeAdView nativeAdView;

    public EltetecOfferwallUnityAdNative(Activity activity, EltetecAdNativeListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    private void ensureOfferwall() {
        if (offerwall == null) {
            offerwall = EltetecOfferwall.getInstance();
        }
    }

    public void setShowPermissionPopup(boolean show) {
        // Unlike the other setters this one logs nothing, but it also fetches the offerwall
        // lazily.
        ensureOfferwall();
        offerwall.setShowPermissinPopup(show);
    }

    public void init(String appKey, String userKey) {
        Logger.info(logTag, "init : p=" + appKey + ", u=" + userKey);
        if (activity == null || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(userKey))
            return;

        ensureOfferwall();
        offerwall.init(activity, appKey, userKey);
    }

    public void release() {
        Logger.info(logTag, "release");
        if (nativeAdView != null) {
            nativeAdView.destroy();
            // Clearing the field makes the next onAdLoaded create a new NativeAdView instead of
            // using a destroyed one.
            nativeAdView = null;
        }
    }

    public void getNativeAd() {
        Logger.debug(logTag, "getNativeAd");
        ensureOfferwall();
        if (activity != null && offerwall.getUserInfo() != null && !TextUtils.isEmpty(offerwall.getUserInfo().getAppKey()) &&
                !TextUtils.isEmpty(offerwall.getUserInfo().getUserKey()) && listener != null) {
            // No placement tag is passed here, unlike the banner and popup requests.
            offerwall.getNativeAd(activity, new AdLoadCallback() {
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

                    if (nativeAdView == null) {
                        nativeAdView = new NativeAdView(activity, listener);
                    }
                    // Data is bound before show so the view is displayed with the new item's
                    // content.
                    nativeAdView.bind(item);
                    nativeAdView.show();
                }
            });
        } else {
            if (listener != null)
                listener.adNotFound();
        }
    }

    public void nativeClick(String key) {
        Logger.debug(logTag, "nativeClick : appKey=" + key);
        // A click is forwarded only while a view exists and the key is non-empty; otherwise the
        // listener gets onClickResult(false).
        if (nativeAdView != null && !TextUtils.isEmpty(key)) {
            nativeAdView.click(key);
        } else {
            listener.onClickResult(false);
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
