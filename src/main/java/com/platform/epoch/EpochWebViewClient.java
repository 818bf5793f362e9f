/*
 * Decides, for each navigation in the in-app WebView, whether the page loads in place or is
 * handled as an app action, and keeps the layout's progress bar and control buttons in step with
 * page loading. shouldOverrideUrlLoading checks the URL in order: listed external-browser links,
 * network or JavaScript URLs (watching for a login callback), then custom schemes that report
 * results through EpochWebViewListener and usually dismiss the shared EpochWebView. Remaining
 * schemes are opened as external intents, with a store fallback by package name. The web-view mode
 * is static and shared by every instance.
 */
package com.platform.epoch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpochWebViewClient extends WebViewClient
{
    private static final String TAG = "EpochWebViewClient";

    /**
     * Static, so a mode set through SetWebMode applies to every client; only the TermsInfo value
     * changes behaviour, in the epoch success branch.
     */
    private static EpochWebViewUnity.WebViewMode webViewMode = EpochWebViewUnity.WebViewMode.None;

    private Activity activity = null;
    private EpochWebViewSettings webViewSettings = null;
    private ProgressBar progressBar = null;
    private ImageButton control_back = null;
    private ImageButton control_forward = null;
    private ImageButton control_refresh = null;
    private ImageButton control_stop = null;
    private Button floatBackButton = null;
    private EpochWebViewListener listener = null;
    private LinearLayout controlLayout = null;
    private FrameLayout webFrame = null;
    private boolean isHaveError = false;

    public EpochWebViewClient(Activity _activity, EpochWebViewLayout webViewLayout, EpochWebViewSettings _webViewSettings, EpochWebViewListener _listener){
        activity = _activity;
        webViewSettings = _webViewSettings;
        listener = _listener;

        if(webViewLayout != null) {
            controlLayout = webViewLayout.GetControlLayOut();
            control_back = webViewLayout.GetControlBackButton();
            control_forward = webViewLayout.GetControlForwardButton();
            control_refresh = webViewLayout.GetControlRefreshButton();
            control_stop = webViewLayout.GetControlStopButton();
            floatBackButton = webViewLayout.GetFloatBackButton();
            webFrame = webViewLayout.GetWebFrame();
            progressBar = webViewLayout.GetProgressBar();
        }
    }

    public static void SetWebMode(EpochWebViewUnity.WebViewMode mode) { webViewMode = mode; }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Reset
        isHaveError = false;

        // While a page loads, the progress bar shows and the Stop button replaces Refresh; back
        // and forward state is re-read because history may have changed.
        SetProgressBar(View.VISIBLE);
        SetControl_FloatingBack(view);
        SetControl_BackAndForward(view);
        SetControl_Stop();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Mirrors onPageStarted: the bar hides and Refresh replaces Stop once loading ends.
        SetProgressBar(View.GONE);
        SetControl_FloatingBack(view);
        SetControl_BackAndForward(view);
        SetControl_Refresh();

        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // 인증서 관련 오류
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(activity);
        alert_builder.setMessage("이 사이트의 보안 인증서는 신뢰하는 보안 인증서가 아닙니다. 계속 하시겠습니까?");
        // The dialog's buttons are the only path to proceed() or cancel(); the load waits for the
        // handler until one is pressed.
        alert_builder.setPositiveButton("계속하기", (dialog, which) -> handler.proceed());
        alert_builder.setNegativeButton("취소", (dialog, which) -> handler.cancel());
        AlertDialog dialog = alert_builder.create();
        dialog.show();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        Log.d(TAG, "shouldOverrideUrlLoading :: " + url);
        // An empty or null URL skips every check and goes straight to the default handling at the
        // end.
        if(!TextUtils.isEmpty(url)) {
            // 외부 브라우저 url 리스트에 해당하는 링크일 경우
            if (IsOpenAbleURLInExternalBrowser(url)) {
                // Matches are opened externally and always consumed with true, even when no app
                // can open them and the exception is only printed.
                try {
                    Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(newIntent);
                    Log.i(TAG, "EpochWebViewClient Browse Start Activity");
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            // 아닐 경우
            boolean isAvailableWeb = URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url);
            if (isAvailableWeb) {
                // Network and JavaScript URLs are never consumed here; a login-callback URL first
                // reports the page's cookies and dismisses the web view, then still falls through
                // to the default handling.
                if(isCatchLoginUrl(url)) {
                    String cookies = CookieManager.getInstance().getCookie(url);

                    if(listener != null)
                        listener.onSuccess("OptString", cookies);
                    EpochWebView.getInstance().dismiss();
                }
            } else {
                Uri uri;

                try {
                    // If parsing fails, returning false lets the WebView try to load the URL
                    // itself.
                    uri = Uri.parse(url);
                }
                catch (Exception e) {
                    return false;
                }

                String scheme = uri.getScheme();

                // Every epoch URL is consumed and dismisses the web view, even when its host
                // matches none of the branches below.
                if(scheme.equalsIgnoreCase("epoch")) {
                    HashMap<String, String> parameterMap = new HashMap<>();

                    String host = uri.getHost();

                    if(host.startsWith("at=")) {
                        uri = Uri.parse("epoch://login?" + host);
                        host = uri.getHost();
                    }

                    // Only this test lowercases the host, so Success or SUCCESS match too; the
                    // remaining host tests are case-sensitive and are tried in order, the first
                    // match winning.
                    if(host.toLowerCase().startsWith("success")) {

                        if(webViewMode == EpochWebViewUnity.WebViewMode.TermsInfo) {
                            Date now = new Date();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
                            String strDate = sdf.format(now);

                            String marketingAgree = "marketingagree";
                            String smsAgree = "smsagree";
                            String pushAgree = "pushagree";

                            boolean isMarketingAgree = url.toLowerCase().contains(marketingAgree);
                            boolean isSmsAgreement = url.toLowerCase().contains(smsAgree);
                            boolean isPushAgreement = url.toLowerCase().contains(pushAgree);
                            boolean isNightPushAgreement = url.toLowerCase().contains("pushnight");

                            // requiredCheck is always true here; outside TermsInfo mode the map
                            // sent to the listener is empty.
                            parameterMap.put("requiredCheck", "true");

                            parameterMap.put("marketingAgreement", String.valueOf(isMarketingAgree));
                            parameterMap.put("smsAgreement", String.valueOf(isSmsAgreement));
                            parameterMap.put("pushAgreement", String.valueOf(isPushAgreement));
                            parameterMap.put("nightPushAgreement", String.valueOf(isNightPushAgreement));

                            String information = isMarketingAgree ? "동의" : "거부";
                            String nightPush = isNightPushAgreement ? "동의" : "거부";

                            // The toast shows today's date as yyyy.MM.dd with one of two fixed
                            // words for the marketing choice and one for the night-push choice.
                            String message = String.format("[잼팟]%s 광고성 수집 및 이용/수신 %s | 야간 푸쉬 %s 처리되었습니다.", strDate, information, nightPush);

                            Toast.makeText(EpochCorePlayer.GetCurrentActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }

                        if (listener != null)
                            listener.onSuccess(parameterMap);
                    }
                    else if (host.startsWith("fail")) {
                        if (listener != null)
                            listener.onFail();
                    }
                    else if (host.startsWith("close")) {
                        if (listener != null)
                            listener.onClose();
                    }
                    else if (host.startsWith("purchaseSuccess")) {
                        // Case decides between these two branches: purchaseSuccess reads orderid
                        // and calls onSuccess, while purchasesuccess reads orderId and calls
                        // onWebPurchaseSuccess.
                        String orderId = uri.getQueryParameter("orderid");
                        if (listener != null)
                            listener.onSuccess("OptString", orderId);
                    }
                    else if(host.startsWith("purchasesuccess")) {
                        String orderId = uri.getQueryParameter("orderId");
                        if (listener != null)
                            listener.onWebPurchaseSuccess("OptString", orderId);
                    }
                    else if (host.startsWith("login")) {
                        // Missing parameters arrive as null; the listener receives the values in
                        // the order it, at, rt.
                        String at = uri.getQueryParameter("at");
                        String it = uri.getQueryParameter("it");
                        String rt = uri.getQueryParameter("rt");

                        if (listener != null)
                            listener.onEpochWebSocialLogin(it, at, rt);
                    }

                    // epoch scheme 실행후 웹뷰 할당 해제
                    EpochWebView.getInstance().dismiss();

                    return true;
                }
                else if(scheme.equalsIgnoreCase("jaltabex")) {
                    // Only a login host is handled; any other jaltabex URL falls through to the
                    // default handling at the end.
                    Uri parameterUri = Uri.parse(url);
                    String host = parameterUri.getHost();
                    if(host.startsWith("login")) {
                        String at = uri.getQueryParameter("at");
                        String it = uri.getQueryParameter("it");
                        String rt = uri.getQueryParameter("rt");

                        if (listener != null)
                            listener.onJaltaBexLoginSuccess(it, at, rt);

                        EpochWebView.getInstance().dismiss();
                        return true;
                    }
                }
                else if(scheme.equalsIgnoreCase("livescore")) {
                    // 라이브스코어
                    Map<String, String> map = getQueryKeyValueMap(uri);
                    // go, message and param are read from the query; param defaults to an empty
                    // string, while a missing go or message is passed on as null.
                    String tag = map.get("go");
                    String msg = map.get("message");
                    String param = "";
                    if ( map.containsKey("param") ) {
                        param = map.get("param");
                    }
                    EpochCorePlayer.sendMessage(tag,msg,param);
                    // The web view is dismissed only when closewebview is exactly y; the URL is
                    // consumed either way.
                    if ( map.containsKey("closewebview") ) {
                        String closewebview = map.get("closewebview");
                        if (closewebview.equals("y")) {
                            EpochWebView.getInstance().dismiss();
                        }
                    }
                    return true;
                }
                else if(scheme.equalsIgnoreCase("market")) {
                    // Store links open through an external app; if none can handle them the error
                    // is printed and the URL is still consumed.
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        activity.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                else if(scheme.equalsIgnoreCase("uniwebview")) {
                    String host = uri.getHost();
                    if(host.equalsIgnoreCase("reqcompleteuppsurvey")) {
                        // uppstair 서베이 완료시
                        if (listener != null)
                            listener.onSuccess();

                        EpochWebView.getInstance().dismiss();
                    }
                    else if(host.equalsIgnoreCase("reqhaltuppsurvey")) {
                        // reqhaltuppsurvey
                        if (listener != null)
                            listener.onFail();

                        EpochWebView.getInstance().dismiss();
                    }
                    else
                    {
                        // Any other uniwebview host is passed to the listener as the full URL, and
                        // the web view stays open.
                        if (listener != null)
                            listener.onSuccess("OptString", url);
                    }

                    return true;
                }
                else if(scheme.equalsIgnoreCase("intent")) {
                    // Without a #Intent; fragment the URL is not treated as an intent link, and
                    // false lets the WebView load it.
                    int intentScheme = url.indexOf("#Intent;");
                    if(intentScheme < 0)
                        return false;

                    String packageName = null;
                    String tmpScheme = null;
                    String[] array = url.split(";");
                    for(int i = 0; i < array.length; ++i) {
                        if(array[i].contains("scheme"))
                            tmpScheme = array[i].split("=")[1] + ":";
                        else if(array[i].contains("package"))
                            packageName = array[i].split("=")[1];
                    }

                    String tmpUrl = url.substring(7, intentScheme);
                    if(tmpScheme != null)
                        tmpUrl = tmpScheme + tmpUrl;

                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(tmpUrl));
                        activity.startActivity(i);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        // When no app handles the rebuilt URL, the store page for the package is
                        // opened; without a package name the URL is simply consumed.
                        if (packageName == null) return true;
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName));
                        try {
                            activity.startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    return true;
                }
                else {
                    try {
                        Log.d(TAG, "intent url startActivity :: " + url);
                        // Any other scheme is first offered to whatever app handles it via
                        // ACTION_VIEW.
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(i);
                        return true;
                    }
                    catch (android.content.ActivityNotFoundException anfe) {
                        Log.d(TAG, "intent url ActivityNotFoundException :: " + url);
                        Intent intent = null;
                        try {
                            // On failure the URL is re-read as an intent URI to recover its
                            // package; if it cannot be parsed, false lets the WebView try it, and
                            // with no package name it falls through to the default handling.
                            intent = Intent.parseUri(url , Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException e) {
                            Log.d(TAG, "intent url URISyntaxException :: " + url);
                            return false;
                        }

                        String packageName = intent.getPackage();
                        Log.d(TAG, "market packageName :: " + packageName);
                        if (!TextUtils.isEmpty(packageName)) {
                            Intent i = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName));
                            try {
                                activity.startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    }
                }
            }
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    public void onPermissionRequest(PermissionRequest request) {
        // Every resource the request asks for is granted without any check or prompt.
        request.grant(request.getResources());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * The bar is touched only when settings enable it; its progress is reset to 0 each time so the
     * next page starts from empty.
     */
    private void SetProgressBar(int visible) {
        if(webViewSettings != null && webViewSettings.GetUseProgressBar()) {
            if(progressBar != null) {
                // Reset
                progressBar.setProgress(0);
                progressBar.setVisibility(visible);
            }
        }
    }

    /**
     * Back and forward are enabled from the WebView's history; a null view disables both.
     */
    private void SetControl_BackAndForward(WebView view) {
        if(webViewSettings != null && webViewSettings.GetUseControlBar()) {
            if (webViewSettings.GetControlBarSettings().GetShowBack() && control_back != null)
                control_back.setEnabled(view != null ? view.canGoBack() : false);

            if(webViewSettings.GetControlBarSettings().GetShowForward() && control_forward != null)
                control_forward.setEnabled(view != null ? view.canGoForward() : false);
        }
    }

    /**
     * The floating back button is used only when the control bar is off; it is visible just while
     * the WebView can go back.
     */
    private void SetControl_FloatingBack(WebView view) {
        if(webViewSettings != null && !webViewSettings.GetUseControlBar()) {
            if(webViewSettings.GetUseFloatingBack()) {
                if(floatBackButton != null)
                    floatBackButton.setVisibility(view != null ? view.canGoBack() ? View.VISIBLE : View.INVISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Refresh and Stop share one slot: this shows Refresh after a load, and SetControl_Stop shows
     * Stop during one; both need both buttons present.
     */
    private void SetControl_Refresh() {
        if(webViewSettings != null && webViewSettings.GetUseControlBar()) {
            if(webViewSettings.GetControlBarSettings().GetShowRefresh()) {
                if(control_refresh != null && control_stop != null) {
                    control_refresh.setVisibility(View.VISIBLE);
                    control_stop.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void SetControl_Stop() {
        if(webViewSettings != null && webViewSettings.GetUseControlBar()) {
            if(webViewSettings.GetControlBarSettings().GetShowRefresh() && control_refresh != null) {
                if(control_stop != null) {
                    control_stop.setVisibility(View.VISIBLE);
                    control_refresh.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * True only for a /catchLogin path on a fixed login host or any of its subdomains; the host
     * comparison ignores case but the path does not.
     */
    private static boolean isCatchLoginUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        if(host == null || path == null)
            return false;
        String lowerHost = host.toLowerCase();
        boolean isLoginHost = lowerHost.equals("signum.zalvovan.net") || lowerHost.endsWith(".signum.zalvovan.net");
        return isLoginHost && path.startsWith("/catchLogin");
    }

    /**
     * Requires an exact string match against the player's browse list, so a URL that differs in
     * any way, such as an added query string, is not matched.
     */
    private boolean IsOpenAbleURLInExternalBrowser(String url) {
        ArrayList<String> urls = EpochCorePlayer.GetBrowseList();
        if(!urls.isEmpty()) {
            for(int i = 0; i < urls.size(); i++) {
                String u = urls.get(i);
                if(url.equals(u))
                    return true;
            }
        }

        return false;
    }

    //  URL 파라미터 분리
    Map<String, String> getQueryKeyValueMap(Uri uri) {
        String query = uri.toString();
        HashMap<String,String> map = new HashMap<>();

        // The full URI string is given to UrlQuerySanitizer and each name-value pair is copied
        // into the map; if a name repeats, its last value wins.
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(query);
        List<UrlQuerySanitizer.ParameterValuePair> parameterList = sanitizer.getParameterList();
        for (UrlQuerySanitizer.ParameterValuePair parameterValuePair : parameterList) {
            map.put(parameterValuePair.mParameter, parameterValuePair.mValue);
        }
        return map;
    }
}
