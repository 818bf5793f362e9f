/*
 * Static bridge for callers that pass plain strings and integers to open and close the web view.
 * Each show entry point turns a JSON settings string into EpochWebViewSettings, wraps a non-zero
 * integer callback handle in an EpochWebViewListener, and posts the actual display to the current
 * activity's UI thread. WebViewMode maps preset mode numbers to a title, an assignable URL and
 * per-mode overrides of the parsed settings. WebViewState holds numeric event codes whose string
 * form is the number itself. The mode-based entry point also records the chosen mode with
 * EpochWebViewClient before showing.
 */
package com.platform.epoch;

import android.os.Build;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class EpochWebViewUnity {
    private static final String TAG = "EpochWebViewUnity";

    /**
     * Preset pages keyed by mode numbers 0 to 18; the title is display text, and several modes
     * share the same title.
     */
    public enum WebViewMode {
        Notice("공지", 0),
        Coupon("쿠폰", 1),
        Certification("본인인증", 2),
        TermsInfo("이용약관", 3),
        Promotion("프로모션", 4),
        SetLimitLose("손실한도 설정", 5),
        LimitLose("손실한도", 6),
        UPPTest("UPP 테스트", 7),
        Customerservice("고객센터", 8),
        UPPInfo("UPP 안내", 9),
        CustomerInquiry("고객문의", 10),
        GameGuide("게임가이드", 11),
        CertificationForUnresist("본인인증", 12),
        CertificationForReleaseDormancy("본인인증", 13),
        CertificationForCertOnly("본인인증", 14),
        VIPCustomerservice("VIP고객센터", 15),
        VIPCustomerInquiry("VIP고객문의", 16),
        AccessAuthority("접근권한", 17),

        None("없음", 18);

        /**
         * Not set by the constructor, so it is null until setURL is called; each enum constant is
         * a single instance, so a URL assigned once is seen by every later use of that mode.
         */
        private String url;
        private String title;
        private int mode;

        public int getMode() {
            return mode;
        }

        public String getURL() {
            return url;
        }

        public void setURL(String value) {
            url = value;
        }

        WebViewMode(String title, int mode) {
            this.title = title;
            this.mode = mode;
        }

        /**
         * Both branches return the constant whose mode equals value, or None when none matches (4
         * gives Promotion, 42 gives None); the loop serves Android API levels below 24, where
         * java.util.stream is unavailable.
         */
        public static WebViewMode FromInteger(int value) {
            if (android.os.Build.VERSION.SDK_INT >= 24) {
                return Arrays.stream(WebViewMode.values()).filter(x -> value == x.mode).findAny().orElse(None);
            } else {
                WebViewMode[] wvmArray = WebViewMode.values();
                for (int i = 0; i < wvmArray.length; i++) {
                    if (wvmArray[i].mode == value) {
                        return wvmArray[i];
                    }
                }
                return None;
            }
        }

        /**
         * Reads only SetShowDim, SetNotShowToday and SetShowTitleBar. Floating back and control
         * panel are forced off, and the progress bar and close button keep the builder default of
         * on unless changed below.
         */
        public EpochWebViewSettings getSetting(String settingsString) {
            boolean isShowTitle = false;
            boolean isShowDim = false;
            boolean isUseNotToday = false;

            try {
                JSONObject settings = new JSONObject(settingsString);
                isShowDim = settings.optBoolean("SetShowDim");
                isUseNotToday = settings.optBoolean("SetNotShowToday");
                isShowTitle = settings.optBoolean("SetShowTitleBar");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            EpochWebViewSettings.EpochWebViewSettingsBuilder webViewSettings =
                    new EpochWebViewSettings.EpochWebViewSettingsBuilder()
                            .SetFloatingBack(false)
                            .SetShowDim(isShowDim)
                            .SetShowControlPanel(false);

            // Every mode except None uses its own title and hides the title bar, so
            // SetShowTitleBar from the JSON takes effect only for None.
            if (this != None) {
                webViewSettings.SetTitle(title);
                isShowTitle = false;
            }

            webViewSettings.SetShowTitle(isShowTitle);

            // The not-today option is taken from the JSON only for these six support and guide
            // modes, and every other mode forces it off; for example, Notice with SetNotShowToday
            // true still gets false.
            if (this == Customerservice || this == VIPCustomerservice || this == UPPInfo ||
                    this == CustomerInquiry || this == VIPCustomerInquiry || this == GameGuide) {
                webViewSettings.SetNotShowToday(isUseNotToday);
            } else {
                webViewSettings.SetNotShowToday(false);
            }

            // Terms pages hide the close button; all other modes keep it shown.
            if (this == WebViewMode.TermsInfo) {
                webViewSettings.SetShowClose(false);
            }

            return webViewSettings.Build();
        }
    }

    public enum WebViewState {
        Open(0),
        Close(1),
        Fail(2),
        Success(3),
        WebPurchaseSuccess(4),
        WebPurchaseFail(5),
        NotSupported(6),
        NotCertificated(7),
        JaltaBexLogin(8),
        SuccessAll(9),
        EpochAuthWebSocialLogin(10),
        Unknown(9999);

        private int state;

        public int getState() {
            return state;
        }

        WebViewState(int state) {
            this.state = state;
        }

        /**
         * String conversion yields the numeric code rather than the constant name, e.g. Unknown
         * prints as "9999".
         */
        @Override
        public String toString() {
            return Integer.toString(state);
        }
    }

    public static void SetLanguage(String language) {
        EpochWebView.SetLanguage(language);
    }

    /**
     * A callback handle of 0 means no listener. Settings are parsed on the calling thread and only
     * the display is posted, and the result of GetCurrentActivity is dereferenced directly.
     */
    public static void ShowWebView(String url, String settings, int webviewCallback) {
        EpochWebViewSettings webviewSettings = EpochWebViewSettings.GetSettings(settings);
        EpochWebViewListener webviewListener = (webviewCallback == 0) ? null : new EpochWebViewListener(webviewCallback);
        EpochCorePlayer.GetCurrentActivity().runOnUiThread(() -> EpochWebView.ShowWebView(url, webviewSettings, webviewListener));
    }

    public static void ShowWebView(int modeValue, String settings, int webviewCallback, String promotionURL) {
        WebViewMode mode = WebViewMode.FromInteger(modeValue);
        // Recorded before the settings and URL are resolved and before the display is posted, so
        // the client already holds this mode when the posted call runs.
        EpochWebViewClient.SetWebMode(mode);

        EpochWebViewSettings webSettings = mode.getSetting(settings);
        // Promotion takes its URL from the caller; every other mode uses the URL previously
        // assigned through setURL, which is null if none was assigned.
        String url = mode == WebViewMode.Promotion ? promotionURL : mode.getURL();
        // Unlike the URL-only overload, this listener is also given the mode.
        EpochWebViewListener webListener = (webviewCallback == 0) ? null : new EpochWebViewListener(webviewCallback, mode);
        EpochCorePlayer.GetCurrentActivity().runOnUiThread(() -> EpochWebView.ShowWebView(url, webSettings, webListener));
    }

    /**
     * Shows the given HTML under the given title instead of loading a URL; settings and callback
     * follow the same rules as the URL overload.
     */
    public static void ShowWebViewWithHTML(String title, String html, String settings, int webviewCallback) {
        EpochWebViewSettings webviewSettings = EpochWebViewSettings.GetSettings(settings);
        EpochWebViewListener webviewListener = (webviewCallback == 0) ? null : new EpochWebViewListener(webviewCallback);
        EpochCorePlayer.GetCurrentActivity().runOnUiThread(() -> EpochWebView.ShowWebView(title, html, webviewSettings, webviewListener));
    }

    public static void CloseWebView() {
        // Closing is also posted to the UI thread and acts on the instance returned by
        // getInstance.
        EpochCorePlayer.GetCurrentActivity().runOnUiThread(() -> EpochWebView.getInstance().close());
    }
}
