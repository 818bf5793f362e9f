/*
 * Hosts a full-screen WebView page and connects it to IronSource rewarded video ads through a
 * JavaScript bridge. onCreate reads the publisher key and user id from the baseInfo preferences,
 * saves the launch mode there, configures the WebView and loads a page URL built from them. The
 * page calls readyChargeStation to initialize the SDK with this activity as listener, then
 * showVideoAds to store a reward id in the static rid and show a video. SDK callbacks answer the
 * page through sendJavascript and show alert dialogs, and whether rid is still set decides which
 * callbacks notify the page.
 */
package com.jaltabex.ad.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.jaltabex.ad.android.utils.JaltabexAdUtils;

import java.io.IOException;

/**
 * @brief   윈조이 동영상 광고 페이지를 표시하기 위한 WebView Activity Class
 */
public class JaltabexMovieAdActivity extends Activity implements LevelPlayRewardedVideoListener {

    private final String LOG_TAG = "JALTABEX-AD";
    private WebView chargeStationWebView;       // 윈조이 충전소 페이지를 표시하기 위한 WebView

    /**
     * Read from the baseInfo preferences in onCreate; if it was never stored it stays null and the
     * page URL contains the text null.
     */
    private String pubKey;
    private String userId;

    private View view_loading_indicator;        // 로딩 progressBar

    /**
     * Reward id of the current video request, static and so shared by every instance of this
     * activity. Set by onPlayClicked and cleared by onAdShowFailed and onAdRewarded; onAdOpened,
     * onAdClosed and onAdRewarded act on the page only while it is non-null.
     */
    public static String rid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* 윈도우 설정 */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature above has to come before this call, since Android rejects window
        // feature requests once content is set.
        setContentView(R.layout.activity_jaltabex_charge_station);


        Intent intent = getIntent();
        String mode = intent.getStringExtra("mode");

        /* 광고 모드 설정 */
        SharedPreferences preferences = getSharedPreferences("baseInfo", MODE_PRIVATE);
        pubKey = preferences.getString("pub-key", null);
        userId = preferences.getString("userId", null);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mode", mode);
        // commit writes the mode synchronously, so it is stored before the UI is built and the
        // page loads.
        editor.commit();

        /* UI 구성 */
        setUpUi();

        /* 웹뷰 로드 */
        loadMainPage();
    }

    /**
     * @detail 화면 방향을 설정하고 웹뷰를 구성합니다.
     */
    private void setUpUi() {
        setRequestedOrientation(getScreenOrientation());

        chargeStationWebView = (WebView) findViewById(R.id.chargeStationWebView);

        view_loading_indicator = findViewById(R.id.view_loading_indicator);

        /* 웹뷰 생성 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of the WebView is on only when the app is built debuggable; the API
            // exists from KitKat on, hence the version check.
            WebView.setWebContentsDebuggingEnabled(0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }

        chargeStationWebView.setWebViewClient(new AppWebViewClient());
        chargeStationWebView.setWebChromeClient(new AppWebChromeClient());

        chargeStationWebView.getSettings().setJavaScriptEnabled(true);
        chargeStationWebView.getSettings().setDisplayZoomControls(true);
        chargeStationWebView.getSettings().setSupportZoom(true);
        chargeStationWebView.getSettings().setBuiltInZoomControls(true);

        // The page reaches AndroidBridge as AppBridge; its methods are called on a WebView
        // background thread, which is why most of them post their work to the UI thread.
        chargeStationWebView.addJavascriptInterface(new AndroidBridge(), "AppBridge");
    }

    /**
     * Portrait when isHoldem is true, landscape otherwise; both follow the sensor within that
     * orientation.
     */
    private int getScreenOrientation() {
        return JaltabexAdUtils.isHoldem(this) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    /**
     * @detail  Pub-Key와 userId로 구성된 URL을 메인 페이지로 설정하고 로드합니다.
     */
    private void loadMainPage() {

        // Example: with base URL B, key K and user U the result is B/K/videoAd?userId=U; the parts
        // are appended without URL encoding.
        StringBuffer pageUrl = new StringBuffer(JaltabexAdUtils.getJaltabexMobileBaseUrl(this));
        pageUrl.append("/");
        pageUrl.append(pubKey);
        pageUrl.append("/videoAd?userId=");
        pageUrl.append(userId);

        Log.i(LOG_TAG, "Main page URL : " + pageUrl.toString());


        chargeStationWebView.loadUrl(pageUrl.toString());
    }

    /**
     * @brief   동영상 광고 시청 완료 후 호출
     * @detail  동영상 광고 시청이 완료되면 사용자에게 알림 메시지를 띄웁니다.
     */
    private void showVideoCompleted()
    {
        showMessageAlert("동영상 시청 완료", "동영상 시청이 완료되었습니다.\n보상지급은 상황에 따라 지연될 수 있습니다.");
    }

    /**
     * @brief   동영상 광고 표시 실패 시 호출
     * @detail  동영상 광고 표시에 실패하면 사용자에게 알림 메시지를 띄웁니다.
     */
    private void showVideoFailed()
    {
        showMessageAlert("동영상 시청 오류", "시청 오류가 발생하였습니다.\n보상 지급이 되지 않았습니다.");
    }

    /**
     * @brief   동영상 시청 스킵 시 호출
     * @detail  동영상 시청 스킵시 사용자에게 알림 메시지를 띄웁니다.
     */
    private void showVideoSkipFailed()
    {
        showMessageAlert("동영상 시청 실패", "동영상을 스킵하였습니다.\n보상 지급이 되지 않았습니다.");
    }

    /**
     * @brief   동영상 광고 준비 미완료 시 호출
     * @detail  동영상 시청을 위한 준비가 덜 되었을때, 사용자에게 알림 메시지를 띄웁니다.
     */
    private void showVideoInitializeFailed()
    {
        showMessageAlert("동영상 시청", "광고 준비중입니다.\n잠시후 다시 시도해주세요.");
    }

    /**
     * @brief   윈조이 메시지 표시
     * @detail  사용자에게 메시지를 보여주기 위한 공통 메서드 입니다.
     *
     * @param title         표시할 메시지 제목
     * @param msg           표시할 메시지
     */
    private void showMessageAlert(String title, String msg) {

        // A dialog shown on a finishing activity can fail for lack of a valid window, so the
        // message is dropped instead.
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder oDialog = new AlertDialog.Builder(this);

        oDialog.setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss());

        oDialog.create().show();
    }

    /**
     * @brief   WebViewClient 상속받는 Webview의 client 구현 클래스
     */
    private class AppWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(LOG_TAG, "shouldOverrideUrlLoading : " + url);

            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            // Only market: links are taken over; false for every other URL lets the WebView load
            // it itself.
            boolean retValue = false;

            if (scheme.equals("market")) {

                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse(url));
                    Activity mainActivity = (Activity) view.getContext();
                    mainActivity.startActivity(marketIntent);
                    retValue = true;
                } catch (ActivityNotFoundException e) {
                    uri = Uri.parse(url);
                    view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                    retValue = false;
                }
            }

            return retValue;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After each page load, injects a script that passes the body height in CSS pixels and
            // the URL to AppBridge.resize, which sets the WebView height from it.
            chargeStationWebView.loadUrl("javascript:AppBridge.resize(document.body.getBoundingClientRect().height,'" + url + "')");

            super.onPageFinished(view, url);
        }
    }

    /**
     * @brief   WebChromeClient 상속받는 Alertbox의 client 구현 클래스
     */
    private class AppWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(JaltabexMovieAdActivity.this)
                    .setMessage(message)
                    .setNegativeButton("확인", (dialog, which) -> {
                        result.confirm();
                    }).setCancelable(false).create().show();

            // True tells the WebView the alert is handled here; the page's alert call waits until
            // result.confirm runs from the button, and setCancelable(false) leaves that button as
            // the only way out.
            return true;
        }
    }

    @Override
    public void onAdOpened(AdInfo adInfo) {
        JaltabexMovieAdActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("GONE", "onAdOpened");
            }
        });

        // The advertising id lookup blocks, so it runs in GaIdUtils off the main thread; its
        // result reaches the page through startVideoAds.
        if(rid != null){
            GaIdUtils gaIdUtils = new GaIdUtils();
            gaIdUtils.execute(this);
        }
    }

    @Override
    public void onAdClosed(AdInfo adInfo) {
        Log.e("onAdClosed", "in");
        // The skip alert shows only while rid is set; onAdRewarded clears rid, so a close that
        // follows a reward shows nothing.
        if (rid != null) showVideoSkipFailed();
    }

    @Override
    public void onAdAvailable(AdInfo adInfo) {

    }

    @Override
    public void onAdUnavailable() {

    }

    @Override
    public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
        JaltabexMovieAdActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("GONE", "onAdShowFailed");
            }
        });
        Log.e(LOG_TAG, ironSourceError.getErrorMessage());
        // Clearing rid keeps a later onAdClosed from adding the skip alert to the failure alert
        // below.
        rid = null;

        showVideoFailed();
    }

    @Override
    public void onAdRewarded(Placement placement, AdInfo adInfo) {
        Log.e("onAdRewarded", "in");
        showVideoCompleted();

        if (rid != null){
            // Tells the page which reward id completed, then clears rid so a following onAdClosed
            // treats the video as finished, not skipped.
            sendJavascript("javascript:completeVideoAds('"+ rid +"');");
            rid = null;
        }
    }

    @Override
    public void onAdClicked(Placement placement, AdInfo adInfo) {

    }

    private void readyStation(String appKey) {
        // Registers this activity for rewarded video callbacks, then initializes the SDK for that
        // ad unit with the key the page passed.
        IronSource.setLevelPlayRewardedVideoListener(this);
        IronSource.init(this, appKey ,IronSource.AD_UNIT.REWARDED_VIDEO);
    }


    private void onPlayClicked(String v_rid, String placementName) {
        // Stored even when null, which clears any earlier request; a null id sends noVideoAds to
        // the page instead of showing a video.
        JaltabexMovieAdActivity.rid = v_rid;

        if (v_rid != null) {
            if (IronSource.isRewardedVideoAvailable()) {
                // The reward id doubles as the SDK's dynamic user id for this show.
                IronSource.setDynamicUserId(v_rid);
                IronSource.showRewardedVideo(placementName);
            } else {
                // When no video is loaded yet the user sees the not-ready alert, while rid stays
                // set from above.
                showVideoInitializeFailed();
            }
        } else {
            sendJavascript("javascript:noVideoAds();");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the activity's resume to the SDK, paired with the pause call below.
        IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    private class AndroidBridge {
        @JavascriptInterface
        public void readyChargeStation(String appKey) {
            JaltabexMovieAdActivity.this.runOnUiThread(() -> {
                JaltabexMovieAdActivity.this.readyStation(appKey);
            });
        }


        @JavascriptInterface
        public void showVideoAds(String v_rid, String placementName) {
            JaltabexMovieAdActivity.this.runOnUiThread(() -> {
                JaltabexMovieAdActivity.this.onPlayClicked(v_rid, placementName);
            });
        }

        @JavascriptInterface
        public void closeChargeStation() {
            // Called directly from the bridge thread, not posted to the UI thread like the other
            // bridge methods.
            JaltabexMovieAdActivity.this.finish();
        }

        @JavascriptInterface
        public void resize(float height, String url) {
            JaltabexMovieAdActivity.this.runOnUiThread(() -> {
                // Height arrives in CSS pixels; multiplying by display density gives device
                // pixels, e.g. 600 at density 2.0 sets 1200.
                chargeStationWebView.getLayoutParams().height = (int) (height * getResources().getDisplayMetrics().density);
                chargeStationWebView.requestLayout();
            });
        }
    }

    /**
     * Fetches the Google advertising id in the background and hands it with the current rid to the
     * page's startVideoAds; when any of the three caught errors occurs the id is null and the
     * script receives the text null.
     */
    class GaIdUtils extends AsyncTask<Context, String, String> {
        @Override
        protected String doInBackground(Context... contexts) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                return adInfo.getId();
            } catch (IOException e) {
                // Unrecoverable error connecting to Google Play services.
                e.printStackTrace();
                return null;
            } catch (GooglePlayServicesNotAvailableException e) {
                // Google Play services is not available entirely.
                e.printStackTrace();
                return null;
            } catch (GooglePlayServicesRepairableException e) {
                // Google Play services is missing or outdated but can be repaired.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String gaid) {
            super.onPostExecute(gaid);

            // rid is read when the lookup finishes, so it reflects any change made while the
            // lookup ran.
            sendJavascript("javascript:startVideoAds('"+ JaltabexMovieAdActivity.rid +"','"+ gaid + "');");
        }
    }

    private void sendJavascript(String command){
        // evaluateJavascript exists from KitKat on; older versions run the script by loading it as
        // a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            chargeStationWebView.evaluateJavascript(command, null);
        } else {
            chargeStationWebView.loadUrl(command);
        }
    }
}
