/*
 * Unity bridge for reading and spending the user's points through the EltetecOfferwall instance.
 * Both getPoint and usePoint first check that the offerwall already holds non-empty app and user
 * keys and that a listener exists. Each then passes the listener on for the result, or reports
 * "Eltetec uninitialized" through the matching error callback: onErrorReceivePoint for reads and
 * onErrorResultPoint for spends.
 */
package com.eltetec.offerwall.unity;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.eltetec.offerwall.EltetecOfferwall;
import com.eltetec.offerwall.utils.log.Logger;
import com.eltetec.offerwall.utils.loader.EltetecOfferwallPointListener;

public class EltetecOfferwallUnityPoint {
    private static final String logTag = EltetecOfferwallUnityPoint.class.getSimpleName();

    private EltetecOfferwallPointListener listener;
    private Activity activity;

    private EltetecOfferwall offerwall;

    public EltetecOfferwallUnityPoint(Activity activity, EltetecOfferwallPointListener listener) {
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
        // Returns silently, so later point calls fail with "Eltetec uninitialized".
        if (activity == null || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(userKey))
            return;

        ensureOfferwall();
        offerwall.init(activity, appKey, userKey);
    }

    public void getPoint() {
        Logger.info(logTag, "getPoint");
        ensureOfferwall();
        if (activity != null && offerwall.getUserInfo() != null && !TextUtils.isEmpty(offerwall.getUserInfo().getAppKey()) &&
                !TextUtils.isEmpty(offerwall.getUserInfo().getUserKey()) && listener != null) {
            offerwall.getPoint(activity, listener);
        } else {
            if (listener != null)
                listener.onErrorReceivePoint("Eltetec uninitialized");
        }
    }

    public void usePoint(int point) {
        Logger.info(logTag, "usePoint : " + point);
        ensureOfferwall();
        if (activity != null && offerwall.getUserInfo() != null && !TextUtils.isEmpty(offerwall.getUserInfo().getAppKey()) &&
                !TextUtils.isEmpty(offerwall.getUserInfo().getUserKey()) && listener != null) {
            // The amount is passed through unchecked; any limits on it are left to the offerwall.
            offerwall.usePoint(activity, point, listener);
        } else {
            if (listener != null)
                listener.onErrorResultPoint("Eltetec uninitialized");
        }
    }

    public void showMessage(String message) {
        Logger.info(logTag, "showMessage : " + message);
        // Unlike the other bridges' showMessage, this one has no try block, so a Toast failure
        // propagates to the caller.
        if (activity != null && !TextUtils.isEmpty(message))
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
