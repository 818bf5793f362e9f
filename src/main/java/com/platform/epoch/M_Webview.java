package com.platform.epoch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;

public class M_Webview extends Activity {
    public static WebView staticWebView;
    private final Handler handler = new Handler();

    /**
     * Static, so callbacks use whatever the latest onCreate or SetWebViewType stored, not values
     * tied to this instance.
     */
    public static int nWebViewType;
    public static String CallbackFunc;

    private static String pageUrl;

    private static Boolean isPost;
    private static String userToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView mainWebView = new WebView(this);
        super.setContentView(mainWebView);
        staticWebView = mainWebView;
        RelativeLayout.LayoutParams frameParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        nWebViewType = getIntent().getIntExtra("type", 0);
        // Sets CallbackFunc before anything here can report to Unity.
        SetWebViewType(nWebViewType);

        if (nWebViewType == 0)
        {
            Button closeBtn = new Button(this);
            closeBtn.setText("닫기");
            closeBtn.setBackgroundColor(0xffcccccc);
            mainWebView.addView(closeBtn, frameParam);

            closeBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Closing by button reports an empty string.
                    UnityPlayer.UnitySendMessage("AndroidController", CallbackFunc,"");
                    finish();
                }
            });
        }

        // loadUrl reads its inputs only from these statics, so they must be set first; a missing
        // "isPost" means GET.
        pageUrl = getIntent().getStringExtra("url");
        isPost = getIntent().getBooleanExtra("isPost", false);
        userToken = getIntent().getStringExtra("userToken");

        try {
            loadUrl();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        mainWebView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach AndroidBridge as window.android.
        mainWebView.addJavascriptInterface(new AndroidBridge(), "android");
        mainWebView.setWebViewClient(new WebviewClient());

        final Activity activity = this;
        mainWebView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                // Returning true tells the WebView the alert is handled here. The page's script
                // waits until result.confirm runs, so both branches call it: type 0 confirms
                // silently, and other types wait for OK on a dialog that cannot be cancelled.
                if(nWebViewType != 0)
                {
                    new AlertDialog.Builder(activity).setTitle("알림").setMessage(message).setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm(); }}).setCancelable(false).create().show();
                }
                else
                    result.confirm();

                return true;
            };
        });
    }

    @Override
    public void onBackPressed() {
        if(nWebViewType != 2 && nWebViewType != 4)
            super.onBackPressed();
    }

    public static void loadUrl() throws UnsupportedEncodingException {
        if(isPost) {
            // The POST body is Base64 of "pid=" plus the token, in the default charset, not form
            // fields. Token "abc" gives cGlkPWFiYw==.
            String base = "pid=" + userToken;
            byte[] postData = Base64.encodeToString(base.getBytes(), Base64.NO_WRAP).getBytes();
            staticWebView.postUrl(pageUrl, postData);
        }
        else {
            staticWebView.loadUrl(pageUrl);
        }
    }

    public static void reloadUrl() {
        // Reloads the current page through JavaScript; true is the legacy force-reload flag.
        staticWebView.loadUrl("javascript:window.location.reload(true)");
    }

    public static void SetWebViewType(int value)
    {
        nWebViewType = value;

        // Values outside 0 to 4 leave CallbackFunc unchanged, which is null if no valid type was
        // ever set.
        switch(value)
        {
            case 0:
                CallbackFunc = "jcCallback_ShowM_WebView";
                break;
            case 1:
                CallbackFunc = "jcCallback_ShowM_CouponWebView";
                break;
            case 2:
                CallbackFunc = "jcCallback_ShowM_WebView_Agreement";
                break;
            case 3:
                CallbackFunc = "jcCallback_ShowM_WebView_OtherUniWebview";
                break;
            case 4:
                CallbackFunc = "jcCallback_ShowMWebview_SetLawLimit";
                break;
        }
    }

    private class AndroidBridge {
        @JavascriptInterface
        public void pageLoad() {
            handler.post(new Runnable() {
                public void run() {
                    Log.d("val", "AndroidBridge.pageLoad()");

                    try {
                        // Repeats the original load, including the POST when isPost is set.
                        loadUrl();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void pageReload() {
            handler.post(new Runnable() {
                public void run() {
                    Log.d("val", "AndroidBridge.pageReload()");
                    reloadUrl();
                }
            });
        }

        @JavascriptInterface
        public void setMessage(final String arg) {
            handler.post(new Runnable() {
                public void run() {
                    Log.d("val", "AndroidBridge.setMessage(" + arg + ")");
                    // Hands the page's string to Unity as the result, then closes.
                    UnityPlayer.UnitySendMessage("AndroidController", CallbackFunc, arg);
                    finish();
                }
            });
        }
    }

    private class WebviewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("val", "shouldOverrideUrlLoading");

            final String arg = url;
            Log.d("val", "AndroidBridge.setMessage(" + arg + ")");

            UnityPlayer.UnitySendMessage("AndroidController", "ShowLog", arg);

            // reqHaltUppSurvey and close report the same result as reqCloseWebView.
            if (url.startsWith("uniwebview://reqCloseWebView") || url.startsWith("uniwebview://reqHaltUppSurvey") || url.startsWith("uniwebview://close"))
            {
                UnityPlayer.UnitySendMessage("AndroidController", CallbackFunc,"reqCloseWebView");
                finish();
                return true;
            }
            else if (url.startsWith("uniwebview://reqCloseAgreementSuccess"))
            {
                UnityPlayer.UnitySendMessage("AndroidController", CallbackFunc,"true");
                finish();
                return true;
            }
            else if (url.startsWith("uniwebview://reqCloseAgreementFail"))
            {
                UnityPlayer.UnitySendMessage("AndroidController", CallbackFunc,"false");
                finish();
                return true;
            }
            else if (url.startsWith("uniwebview://reqCompleteUppSurvey"))
            {
                UnityPlayer.UnitySendMessage("AndroidController", CallbackFunc,"reqCompleteUppSurvey");
                finish();
                return true;
            }
            else if (url.startsWith("uniwebview://reqHideToday"))
            {
                UnityPlayer.UnitySendMessage("AndroidController",  CallbackFunc,"reqHideToday");
                finish();
                return true;
            }
            else if (url.startsWith("uniwebview://reqShowToday"))
            {
                UnityPlayer.UnitySendMessage("AndroidController",  CallbackFunc,"reqShowToday");
                finish();
                return true;
            }
            else if (url.startsWith("uniwebview://"))
            {
                UnityPlayer.UnitySendMessage("AndroidController",  CallbackFunc,"default");
                finish();
                return true;
            }

            // Other URLs load in this same view instead of leaving for another app.
            view.loadUrl(url);
            return true;
        }
    }
}
