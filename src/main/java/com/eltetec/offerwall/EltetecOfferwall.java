/*
 * Acts as a single shared entry point for the offerwall SDK. init builds a UserInfo from the app
 * and user keys and registers a battery receiver that fills in battery details on that same
 * object. The activity launch and point calls require that UserInfo first, and show a toast when
 * it is missing. The configuration setters write into the config that the UserInfo holds. Ad
 * requests go through AdLoader and initialise the image loader first. Popup ads also check that
 * the returned item has the image for the requested kind before an AdPopup is shown, and open ads
 * are skipped when a stored day is today.
 */
package com.eltetec.offerwall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.eltetec.offerwall.ad.ad_popup.AdPopup;
import com.eltetec.offerwall.ad.model.AdItem;
import com.eltetec.offerwall.data.UserInfo;
import com.eltetec.offerwall.ui.EltetecOfferwallActivity;
import com.eltetec.offerwall.ui.view.OfferwallView;
import com.eltetec.offerwall.unity.EltetecOfferwallUnityListener;
import com.eltetec.offerwall.utils.image.core.DisplayOptions;
import com.eltetec.offerwall.utils.image.core.ImageLoader;
import com.eltetec.offerwall.utils.image.core.ImageLoaderConfig;
import com.eltetec.offerwall.utils.image.util.DimenUtils;
import com.eltetec.offerwall.utils.loader.AdLoadCallback;
import com.eltetec.offerwall.utils.loader.AdLoader;
import com.eltetec.offerwall.utils.loader.EltetecAdPopupListener;
import com.eltetec.offerwall.utils.loader.EltetecOfferwallPointListener;
import com.eltetec.offerwall.utils.loader.PointLoader;
import com.eltetec.offerwall.utils.log.Logger;
import com.eltetec.offerwall.utils.preference.PreferenceManager2;

import java.util.Calendar;

public class EltetecOfferwall {

    /**
     * Used as the log tag, so log lines show the simple class name.
     */
    private static final String TAG = EltetecOfferwall.class.getSimpleName();
    /**
     * Set only by init or setuserInfo, and null until then. Most public methods check it, or
     * depend on it, before doing any work.
     */
    private UserInfo userInfo;
    /**
     * Lazily created by getInstance, so every caller shares the same userInfo and offerwallView.
     */
    private static EltetecOfferwall instance;

    /**
     * Holds the last view built by getEltetecOfferwallView, which is the only one refreshOfferwall
     * can reach.
     */
    private OfferwallView offerwallView;


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static EltetecOfferwall getInstance() {
        if (instance == null) {
            instance = new EltetecOfferwall();
        }

        return instance;
    }

    /**
     * If either key is empty, init logs and returns, leaving any earlier userInfo in place.
     * UserInfo is assigned before the receiver is registered, so the first battery broadcast finds
     * it non-null and can write into it.
     */
    public void init(Context context, String appKey, String userKey) {
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(userKey)) {
            Logger.error(TAG, "appCode or uid null");
            return;
        }

        userInfo = new UserInfo(appKey, userKey);
        userInfo.initialize(context);
        registerBatteryReceiver(context);
    }

    /**
     * 배터리 정보 수집
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        // The receiver is created with the instance, so registerBatteryReceiver always finds it
        // non-null. Any exception while reading extras is caught and printed.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    String action = intent.getAction();

                    if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                        Logger.error(TAG, "onReceive : battery changed");

                        // Each missing integer extra defaults to 0.
                        int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                        int icon = intent.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, 0);
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                        boolean present = intent.getExtras().getBoolean(BatteryManager.EXTRA_PRESENT);
                        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                        String technology = intent.getExtras().getString(BatteryManager.EXTRA_TECHNOLOGY);
                        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                        int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

                        // Joins all fields into one comma-separated key:value string, for example
                        // "health:2,...,plugged:AC,...". The same plug name is stored separately
                        // below.
                        String batteryInfo = "health:" + health + ",icon:" + icon + ",level:" + level + ",plugged:" + getPlugTypeName(plugged) + ",present:" + present + ",scale:" + scale + ",status:" + status + ",technology:" + technology + ",temperature:" + temperature + ",voltage:" + voltage;

                        if (userInfo != null) {
                            userInfo.setBatteryInfo(batteryInfo);
                            userInfo.setPlugType(getPlugTypeName(plugged));
                            userInfo.setBatteryPresent(String.valueOf(present));
                        }
                        // The receiver unregisters itself after handling the first battery intent.
                        // The details are therefore taken once per registration and not tracked
                        // afterwards.
                        context.unregisterReceiver(this);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering usually delivers the current
     * battery state straight away. Exceptions during registration are printed and ignored.
     */
    private void registerBatteryReceiver(Context context) {
        try {
            if (batteryReceiver != null) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
                context.registerReceiver(batteryReceiver, intentFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps only AC and USB to names. For example, BATTERY_PLUGGED_AC gives "AC", while 0
     * (unplugged) or any other plug type gives "Unknown".
     */
    private String getPlugTypeName(int plugType) {
        String plugTypeName = "Unknown";
        if (plugType == BatteryManager.BATTERY_PLUGGED_AC) {
            plugTypeName = "AC";
        } else if (plugType == BatteryManager.BATTERY_PLUGGED_USB) {
            plugTypeName = "USB";
        }

        return plugTypeName;
    }


    /**
     * Replaces the UserInfo directly. Unlike init, it does not call initialize or register the
     * battery receiver.
     */
    public void setuserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * 유니티용 액티비티 팝업
     *
     * @param context
     */
    public void startEltetecOfferwallActivityUnity(Context context, EltetecOfferwallUnityListener listener) {
        // Works the same as startEltetecOfferwallActivity, except that the listener's
        // onOfferwallLoadError is called when init has not run. FLAG_ACTIVITY_NEW_TASK lets the
        // activity start from a context that is not an Activity.
        Logger.info(TAG, "startEltetecOfferwallActivityUnity");

        if (userInfo == null) {
            Toast.makeText(context, R.string.eltetec_offerwall_not_init, Toast.LENGTH_SHORT).show();
            listener.onOfferwallLoadError();
        } else {
            Intent intent = new Intent(context, EltetecOfferwallActivity.class);
            intent.putExtra("userInfo", userInfo);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void startEltetecOfferwallActivity(Context context) {
        Logger.info(TAG, "startEltetecOfferwallActivity");

        // Without a UserInfo, only a toast is shown and no activity starts.
        if (userInfo == null) {
            Toast.makeText(context, R.string.eltetec_offerwall_not_init, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(context, EltetecOfferwallActivity.class);
            // The current UserInfo is handed to the activity as the "userInfo" extra.
            intent.putExtra("userInfo", userInfo);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Builds a new OfferwallView on each call and replaces the one kept for refreshOfferwall.
     * userInfo is passed as is, even if it is null.
     */
    public View getEltetecOfferwallView(Context context) {
        offerwallView = new OfferwallView(context, userInfo, false);
        return offerwallView.getView();
    }

    public void refreshOfferwall(EltetecOfferwallReqCloseListener listener) {
        Logger.debug(TAG, "refreshOfferwall");

        // This does nothing until getEltetecOfferwallView has been called.
        if (offerwallView != null) {
            offerwallView.refresh(listener);
        }
    }

    /**
     * A new PointLoader is made for each request, and results arrive through the listener. If init
     * has not run, only a toast is shown and the listener is never called.
     */
    public void getPoint(Context context, final EltetecOfferwallPointListener listener) {
        if (userInfo == null) {
            Toast.makeText(context, R.string.eltetec_offerwall_not_init, Toast.LENGTH_SHORT).show();
        } else {
            new PointLoader(context, listener).loadPoint(getUserInfo());
        }
    }

    public void usePoint(Context context, int point, final EltetecOfferwallPointListener listener) {
        if (userInfo == null) {
            Toast.makeText(context, R.string.eltetec_offerwall_not_init, Toast.LENGTH_SHORT).show();
        } else {
            // The amount is forwarded unchanged to PointLoader.usePoint.
            new PointLoader(context, listener).usePoint(getUserInfo(), point);
        }
    }

    /**
     * Every setter below writes into the config held by userInfo. Before init, userInfo is null,
     * so the exception is caught and printed and the setting is dropped.
     */
    public void setOrientation(boolean orientation) {
        try {
            userInfo.getOfferwallConfig().setOrientation(orientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyOrientation(boolean orientation) {
        try {
            userInfo.getOfferwallConfig().applyOrientation(orientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOfferwallType(int type) {
        try {
            userInfo.getOfferwallConfig().setOfferwallType(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOfferwallFullScreen(boolean fullScreen) {
        try {
            userInfo.getOfferwallConfig().setFullScreen(fullScreen);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setContactPositionTop(boolean position) {
        try {
            userInfo.getOfferwallConfig().setContactPositionTop(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setShowPermissinPopup(boolean show) {
        try {
            userInfo.getOfferwallConfig().setShowPermissionPopup(show);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Truncates both the stored time and the current time to local midnight and compares the days.
     * For example, a stored 09:30 and a current 22:10 on the same day both become that day's
     * 00:00, so the listener gets adNotFound. The default of 0 gives a day far in the past, so an
     * unset value never blocks the popup.
     */
    public void startOpenAd(final Context context, final EltetecAdPopupListener listener, final String adCallType) {
        long dateTime = PreferenceManager2.getInstance().getLong(context, "offerwall_ad_popup_date", 0L);
        Calendar storedDay = Calendar.getInstance();
        storedDay.setTimeInMillis(dateTime);
        storedDay.set(Calendar.HOUR_OF_DAY, 0);
        storedDay.set(Calendar.MINUTE, 0);
        storedDay.set(Calendar.SECOND, 0);
        storedDay.set(Calendar.MILLISECOND, 0);

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        if (storedDay.equals(today)) {
            Logger.error(TAG, "startOpenAd : calendar equal");
            listener.adNotFound(adCallType);
        } else {
            startAdPopup(context, listener, adCallType);
        }
    }


    /**
     * Unlike startOpenAd, this always requests a popup, with no once-per-day check.
     */
    public void startCloseAd(final Context context, final EltetecAdPopupListener listener, final String adCallType) {
        startAdPopup(context, listener, adCallType);
    }


    /**
     * Reports adNotFound at once unless both keys are set. The image loader is initialised before
     * loading so the popup can fetch its images.
     */
    private void startAdPopup(final Context context, final EltetecAdPopupListener listener, final String adCallType) {
        if (isUserInfoValid()) {
            Logger.error(TAG, "startCloseAd : start close popup");

            initImageLoader(context);
            try {
                new AdLoader(context, new AdLoadCallback() {
                    @Override
                    public void onAdNotFound() {
                        Logger.error(TAG, "ad not found");
                        listener.adNotFound(adCallType);
                    }

                    @Override
                    public void onAdLoaded(AdItem adItem) {
                        Logger.info(TAG, "startAdPopup : onReceive!!");
                        // An empty call type, a null item or an item with no app key all count as
                        // no ad.
                        if (TextUtils.isEmpty(adCallType) || adItem == null || TextUtils.isEmpty(adItem.getAppKey())) {
                            listener.adNotFound(adCallType);
                        } else {

                            // 팝업종류에따라 없는 이미지인 경우 예외처리
                            if (!((adCallType.equals("close") && !TextUtils.isEmpty(adItem.getCloseImage()))
                                    || (adCallType.equals("open") && !TextUtils.isEmpty(adItem.getOpenImage())))) {
                                listener.adNotFound(adCallType);
                                return;
                            }

                            Logger.debug(TAG, "aditem : " + adItem.toString());
                            // The boolean is true for every call type except "close".
                            new AdPopup(context, adItem, adCallType.equals("close") ? false : true, listener).show();
                        }
                    }
                }).load(getUserInfo(), adCallType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            listener.adNotFound(adCallType);
        }
    }

    /**
     * The banner size goes in the same slot that popups use for the call type. The listener gets
     * AdLoader's results directly, with no UserInfo check and no image check.
     */
    public void getBannerAd(Context context, AdLoadCallback listener, final String bannerSize) {
        initImageLoader(context);
        try {
            new AdLoader(context, listener).load(getUserInfo(), bannerSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike getBannerAd, this does not initialise the image loader before loading.
     */
    public void getNativeAd(final Context context, final AdLoadCallback listener) {
        try {
            new AdLoader(context, listener).load(getUserInfo(), "native");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when userInfo exists and both its app key and user key are non-empty.
     */
    private boolean isUserInfoValid() {
        if (getUserInfo() != null && !TextUtils.isEmpty(getUserInfo().getAppKey()) && !TextUtils.isEmpty(getUserInfo().getUserKey())) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Runs again before every ad or banner request. In-memory caching is off, while disk caching
     * is on. RGB_565 stores two bytes per pixel, half of ARGB_8888, at the cost of alpha.
     */
    private void initImageLoader(Context context) {
        DisplayOptions displayOptions = new DisplayOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoaderConfig configuration = new ImageLoaderConfig.Builder(context)
                .displayOptions(displayOptions)
                .memoryCacheSize(DimenUtils.calculateSize(context, 512))
                .threadPoolSize(6)
                .build();
        ImageLoader.getInstance().init(configuration);
    }
}
