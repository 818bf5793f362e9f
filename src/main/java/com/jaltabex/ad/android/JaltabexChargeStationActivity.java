/*
 * Shows the charge station web page full screen and lets the page call back into the app. onCreate
 * reads the station id and user fields from the launching Intent, stores the given mode in the
 * "baseInfo" preferences and loads the Widevine info. It then builds the page URL from the stored
 * pub-key and userId and opens it in a JavaScript-enabled WebView. The page reaches Java through
 * the "AppBridge" object. joinAd records an AdJoinHistory from the page's rid and package plus
 * user and device data, then opens the store page. closeChargeStation ends the activity.
 */
package com.jaltabex.ad.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.jaltabex.ad.android.databinding.ActivityJaltabexChargeStationBinding;
import com.jaltabex.ad.android.entity.AdJoinHistory;
import com.jaltabex.ad.android.service.AdJoinHistoryService;
import com.jaltabex.ad.android.utils.AdJoinInformationUtils;
import com.jaltabex.ad.android.utils.JaltabexAdUtils;

/**
 * @brief   윈조이 충전소 페이지를 표시하는 WebView Activity Class
 * @detail  페이지에서 광고에 참여하면 참여 기록을 남기고 스토어를 엽니다.
 */
public class JaltabexChargeStationActivity extends Activity {

    private final String LOG_TAG = "JALTABEX-AD";
    private ActivityJaltabexChargeStationBinding binding;

    /**
     * These are set from Intent extras in onCreate and read later by newAdJoinHistory when the
     * page calls joinAd. A missing extra leaves null, and a missing age leaves 0.
     */
    private String chargeStationId, cn, usn, gender;
    private int age;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* 윈도우 설정 */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        binding = ActivityJaltabexChargeStationBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Intent intent = getIntent();
        chargeStationId = intent.getStringExtra("chargeStationId");
        cn = intent.getStringExtra("cn");
        usn = intent.getStringExtra("usn");
        gender = intent.getStringExtra("gender");
        age = intent.getIntExtra("age", 0);

        /* 광고 모드 설정 */
        SharedPreferences preferences = getSharedPreferences("baseInfo", MODE_PRIVATE);
        // commit() writes synchronously, so the mode is stored before the calls below run. A
        // missing "mode" extra stores null, which SharedPreferences treats as removing the key.
        preferences.edit().putString("mode", intent.getStringExtra("mode")).commit();
        AdJoinInformationUtils.loadWidevineInfo(this);

        /* 웹뷰 구성 */
        setRequestedOrientation(JaltabexAdUtils.isHoldem(this) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        WebView webView = binding.chargeStationWebView;
        // The loading indicator appears when any page load starts and hides when it finishes,
        // including navigations inside the page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                binding.viewLoadingIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                binding.viewLoadingIndicator.setVisibility(View.GONE);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // Page script can then call AppBridge.joinAd(rid, packageName) and
        // AppBridge.closeChargeStation(). Only methods marked @JavascriptInterface are visible to
        // it, and JavaScript has to be enabled, as it is just above.
        webView.addJavascriptInterface(new AndroidBridge(), "AppBridge");

        /* 충전소 페이지 로드: Pub-Key, 충전소 ID, userId */
        String pageUrl = JaltabexAdUtils.getJaltabexMobileBaseUrl(this) + "/" + preferences.getString("pub-key", null)
                + "/chargeStation/" + Uri.encode(chargeStationId) + "?userId=" + Uri.encode(preferences.getString("userId", null));
        Log.i(LOG_TAG, "Main page URL : " + pageUrl);
        webView.loadUrl(pageUrl);
    }

    /**
     * @brief   광고 참여 기록: 페이지가 준 rid와 패키지, 사용자 정보(Intent), 기기 정보
     */
    private AdJoinHistory newAdJoinHistory(String rid, String packageName) {
        AdJoinHistory history = new AdJoinHistory();
        history.rid = rid;
        history.packageName = packageName;
        history.userId = usn;
        history.jaltabexUserId = cn;
        history.gender = gender;
        // The age becomes a string, which is "0" when the Intent carried none.
        history.age = String.valueOf(age);
        history.ipAddress = AdJoinInformationUtils.getIpAddress();
        history.adid = AdJoinInformationUtils.getAccountID(this);
        try {
            // getAdvertisingIdInfo blocks and refuses to run on the main thread. Here it runs on
            // the bridge thread that calls joinAd. A failure leaves ga unset and is only logged.
            history.ga = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).getId();
        } catch (Exception e) {
            Log.e(LOG_TAG, "GA id: " + e);
        }
        history.modelName = Build.MODEL;
        history.osVersion = Build.VERSION.RELEASE;
        // The network operator's name; it is empty when there is no network.
        history.carrier = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getNetworkOperatorName();
        history.widevineId = AdJoinInformationUtils.getWidevineId(this);
        history.levelInfo = AdJoinInformationUtils.getLevelInfo(this);
        return history;
    }

    private class AndroidBridge {
        /** 광고 참여: 기록을 남기고 스토어의 앱 페이지를 엽니다. (JavaScript 스레드에서 호출) */
        @JavascriptInterface
        public void joinAd(String rid, String packageName) {
            // The history is saved on the JavaScript bridge thread before the store opens. The
            // store Intent is then started on the UI thread through runOnUiThread.
            AdJoinHistoryService.getInstance(getApplicationContext()).saveAdJoinHistory(newAdJoinHistory(rid, packageName));
            runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))));
        }

        @JavascriptInterface
        public void closeChargeStation() {
            // The bridge thread can call finish() directly, and the WebView closes with the
            // activity.
            finish();
        }
    }
}
