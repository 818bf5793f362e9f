/*
 * Unity-facing bridge that configures the EltetecOfferwall instance and launches the offerwall
 * screen, relaying its result broadcasts to a Unity listener. init registers a BroadcastReceiver
 * on the activity before initializing the offerwall with the app and user keys, so broadcasts sent
 * during init are caught. The setters fetch the offerwall lazily through ensureOfferwall, so they
 * can be called before init. startOfferwall only launches when the offerwall already holds
 * non-empty app and user keys and a listener exists; otherwise it reports a load error and
 * unregisters the receiver. release should be called when the Unity side is done, since it is the
 * only public path that unregisters the receiver.
 */
package com.eltetec.offerwall.unity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.eltetec.offerwall.EltetecOfferwall;
import com.eltetec.offerwall.utils.log.Logger;

/**
 * Unity bridge around the EltetecOfferwall singleton. It relays the offerwall's success, error and
 * closed broadcasts to the listener.
 */
public class EltetecOfferwallUnity {
    private static final String logTag = EltetecOfferwallUnity.class.getSimpleName();

    private Activity activity;
    private EltetecOfferwallUnityListener listener;
    /**
     * Filled on first use by ensureOfferwall and then reused by every call.
     */
    private EltetecOfferwall offerwall;
    /**
     * Non-null exactly while registered; registerReceiver and unregisterReceiver use this to avoid
     * double registration and double unregistration.
     */
    private BroadcastReceiver receiver;

    public EltetecOfferwallUnity(Activity activity, EltetecOfferwallUnityListener listener) {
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
        // Returns silently without registering the receiver or calling the offerwall, so a later
        // startOfferwall finds no keys and reports an error instead.
        if (activity == null || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(userKey))
            return;

        registerReceiver();
        ensureOfferwall();
        offerwall.init(activity, appKey, userKey);
    }

    public void release() {
        Logger.info(logTag, "release");
        unregisterReceiver();
    }

    private void registerReceiver() {
        try {
            // Repeated init calls reuse the receiver already registered instead of adding a second
            // one.
            if (receiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.eltetec.offerwall.action.ELTETEC_OFFERWALL_SUCCESS");
                filter.addAction("com.eltetec.offerwall.action.ELTETEC_OFFERWALL_ERROR");
                filter.addAction("com.eltetec.offerwall.action.ELTETEC_OFFERWALL_CLOSED");
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            // A null action throws here and is only printed by the catch below, so
                            // no listener callback fires for it.
                            if (intent.getAction().equals("com.eltetec.offerwall.action.ELTETEC_OFFERWALL_SUCCESS")) {
                                Logger.debug(logTag, "onReceive : com.eltetec.offerwall.action.ELTETEC_OFFERWALL_SUCCESS");
                                // Broadcasts still arrive with a null listener; they are logged
                                // and dropped.
                                if (listener != null) {
                                    listener.onOfferwallLoadComplete();
                                }
                            } else if (intent.getAction().equals("com.eltetec.offerwall.action.ELTETEC_OFFERWALL_ERROR")) {
                                Logger.debug(logTag, "onReceive : com.eltetec.offerwall.action.ELTETEC_OFFERWALL_ERROR");
                                if (listener != null) {
                                    listener.onOfferwallLoadError();
                                }
                            } else if (intent.getAction().equals("com.eltetec.offerwall.action.ELTETEC_OFFERWALL_CLOSED")) {
                                Logger.debug(logTag, "onReceive : com.eltetec.offerwall.action.ELTETEC_OFFERWALL_CLOSED");
                                if (listener != null) {
                                    listener.onOfferwallClosed();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // Registered on the activity context with an explicit export flag, which
                // ContextCompat passes to the platform on Android versions that require one.
                ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterReceiver() {
        try {
            if (receiver != null) {
                // Unregistering a receiver that the activity no longer holds throws; the catch
                // swallows that, and receiver is cleared only on success.
                activity.unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOrientationPortrait(boolean isPortrait) {
        Logger.info(logTag, "setOrientationPortrait : " + isPortrait);
        ensureOfferwall();
        offerwall.setOrientation(isPortrait);
    }

    public void setOfferwallType(int type) {
        Logger.info(logTag, "setOfferwallType : " + type);
        ensureOfferwall();
        offerwall.setOfferwallType(type);
    }

    public void setOfferwallFullScreen(boolean isFullScreen) {
        Logger.info(logTag, "setOfferwallFullScreen : " + isFullScreen);
        ensureOfferwall();
        offerwall.setOfferwallFullScreen(isFullScreen);
    }

    public void setContactPositionTop(boolean isTopPosition) {
        Logger.info(logTag, "setContactPositionTop : " + isTopPosition);
        ensureOfferwall();
        offerwall.setContactPositionTop(isTopPosition);
    }

    public void setShowPermissionPopup(boolean show) {
        Logger.info(logTag, "setShowPermissionPopup : " + show);
        ensureOfferwall();
        offerwall.setShowPermissinPopup(show);
    }

    public void startOfferwall() {
        Logger.info(logTag, "startOfferwall - start");
        ensureOfferwall();
        // All five conditions must hold; init having been skipped or given empty keys shows up
        // here as a missing or empty user key.
        if (activity != null && offerwall.getUserInfo() != null && !TextUtils.isEmpty(offerwall.getUserInfo().getAppKey()) &&
                !TextUtils.isEmpty(offerwall.getUserInfo().getUserKey()) && listener != null) {
            // The listener is handed to the offerwall itself, which calls it for this launch
            // alongside the broadcast path.
            EltetecOfferwall.getInstance().startEltetecOfferwallActivityUnity(activity, listener);
        } else {
            if (listener != null)
                listener.onOfferwallLoadError();
            // Failure also drops the broadcast receiver, so a later launch needs init again to
            // receive success, error or closed events.
            release();
        }
    }

    public void showMessage(String message) {
        // Toast creation needs a thread with a Looper; failures from other threads are caught and
        // printed.
        try {
            if (activity != null && !TextUtils.isEmpty(message))
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
