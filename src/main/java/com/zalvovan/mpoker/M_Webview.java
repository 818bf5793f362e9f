/*
 * Full-screen web page activity started by MPoker.ShowMWebview. It loads the url extra in a
 * WebView, keeps every link inside that view and shows JavaScript alerts as native dialogs. Pages
 * call back through a JavaScript object named android, and each call is posted to the main thread.
 * setMessage and the close button both send a callback to Unity and finish the activity. The
 * WebView and URL are static so the static loadUrl and reloadUrl act on the most recently created
 * instance.
 */
package com.zalvovan.mpoker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

@SuppressLint("SetJavaScriptEnabled")
public class M_Webview extends Activity
{

    /**
     * Overwritten in each onCreate; the static methods use whichever WebView was created last.
     */
    public static WebView staticWebView;
    private static String pageUrl;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView mView = new WebView(this);
        super.setContentView(mView);
        staticWebView = mView;


        RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button mButton = new Button(this);
        mButton.setText("닫기");
        mButton.setBackgroundColor(0xFFCCCCCC);
        // The button is added as a child of the WebView itself, so it overlays the page.
        mView.addView(mButton, l);

        // Must be set before loadUrl, which reads this static field.
        pageUrl = getIntent().getStringExtra("url");

        loadUrl();

        mView.getSettings().setJavaScriptEnabled(true);
        mView.addJavascriptInterface(new AndroidBridge(), "android");
        mView.setWebViewClient(new WebviewClient());

        // Captured so the anonymous chrome client can use the activity as the dialog context.
        final M_Webview webview = this;

        mView.setWebChromeClient(new WebChromeClient() {

            // The alert is modal: OK calls result.confirm(), which lets the page script continue,
            // and setCancelable(false) leaves that button as the only way out.
            public boolean onJsAlert( WebView view, String url, String message, final JsResult result ) {
                new AlertDialog.Builder(webview)
                        .setTitle("\ufffd\ube23\u7531\ufffd")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        result.confirm();
                                    }

                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true; // I am handling this in the above code. so no need of additional popup. so returning true
            }
        });

        mButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends an empty string, while setMessage sends the text the page supplies.
                UnityPlayer.UnitySendMessage("AndroidPluginManager","jcCallback_ShowM_WebView","");
                finish();
            }
        });
    }


    public static void loadUrl() {
        staticWebView.loadUrl(pageUrl);
    }

    public static void reloadUrl() {
        // Runs JavaScript in the current page, so the page now shown is reloaded rather than
        // pageUrl.
        staticWebView.loadUrl("javascript:" + "window.location.reload(true)");
    }

    private class WebviewClient extends WebViewClient {
        @Override // URL 이동이 있을 경우
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("val", "shouldOverrideUrlLoading");
            view.loadUrl(url);
            return true;
        }
    }

    private class AndroidBridge {
        @JavascriptInterface
        public void setMessage(final String arg) {
            // JavascriptInterface methods run on a WebView background thread. handler was created
            // with the activity on the main thread, so posting to it runs the Unity call and
            // finish() there.
            handler.post(new Runnable() {
                public void run() {
                    Log.d("val", "AndroidBridge.setMessage(" + arg + ")");
                    UnityPlayer.UnitySendMessage("AndroidPluginManager","jcCallback_ShowM_WebView",arg);
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void pageLoad(){
            handler.post(new Runnable() {
                public void run() {
                    Log.d("val", "AndroidBridge.pageLoad()");
                    // Returns to the original pageUrl rather than reloading the current page.
                    loadUrl();
                }
            });
        }

        @JavascriptInterface
        public void pageReload(){
            handler.post(new Runnable() {
                public void run() {
                    Log.d("val", "AndroidBridge.pageReload()");
                    reloadUrl();
                }
            });
        }
    }


}
