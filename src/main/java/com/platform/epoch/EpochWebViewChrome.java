/*
 * Connects a WebView's browser-chrome callbacks to the host Activity and to the progress bar and
 * full-screen frame taken from an EpochWebViewLayout. JavaScript alert and confirm calls become
 * modal dialogs whose buttons settle the pending JsResult. Full-screen content such as video is
 * attached to the full-screen frame and tracked in customView and customViewCallback until hidden.
 * Pop-up windows get a throwaway WebView that sends network links to an external app. File-chooser
 * requests launch an image picker on the Activity and park the page's callback in a static field
 * until a result is delivered.
 */
package com.platform.epoch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class EpochWebViewChrome extends WebChromeClient
{
    private static final String TAG = "EpochWebViewChrome";

    /**
     * Null means dialogs cannot be shown, so JavaScript dialogs are cancelled at once, and file
     * choosers cannot be started.
     */
    private Activity activity = null;
    /**
     * Non-null only while a full-screen view is attached; onShowCustomView uses it to refuse a
     * second one.
     */
    private View customView;
    private CustomViewCallback customViewCallback;

    private ProgressBar progressBar;
    private FrameLayout fullScreenView;
    private EpochWebViewListener listener;

    public EpochWebViewChrome(Activity _activity, EpochWebViewLayout webViewLayout, EpochWebViewListener _listener) {
        activity = _activity;
        listener = _listener;

        if(webViewLayout != null) {
            progressBar = webViewLayout.GetProgressBar();
            fullScreenView = webViewLayout.GetFullScreen();
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        Log.w(TAG, "onJsAlert called");
        // With no Activity, or one that is finishing, a dialog cannot be shown, so the JavaScript
        // call is cancelled rather than left blocking the page.
        if(activity == null) {
            result.cancel();
            return true;
        }
        else if(activity.isFinishing()) {
            result.cancel();
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm());

        Dialog dlg = builder.create();
        // Touching outside and the back key are both disabled, so the OK button is the only way
        // out and result.confirm() is always the outcome.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setCancelable(false);
        dlg.show();

        // Returning true tells the WebView this client handles the alert, so no default dialog is
        // shown as well.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        Log.w(TAG, "onJsConfirm called");
        if(activity == null) {
            result.cancel();
            return true;
        }
        else if(activity.isFinishing()) {
            result.cancel();
            return true;
        }

        // OK and Cancel map to confirm() and cancel(), so the page's confirm() call receives true
        // or false; with cancelling off, one of the two buttons must be pressed.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
                .setCancelable(false)
                .create()
                .show();

        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        Log.d(TAG, "EpochWebViewChrome onCloseWindow called.");
        super.onCloseWindow(window);

        // Closing is delegated to the shared EpochWebView instance, which closes the whole web
        // view rather than only the window passed in.
        EpochWebView.getInstance().close();
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        if(progressBar != null) {
            // Progress is written only while the bar is visible; EpochWebViewClient shows it and
            // resets it to 0 when a page starts, and hides it when the page finishes.
            if(progressBar.getVisibility() == View.VISIBLE)
                progressBar.setProgress(progress);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Log.w(TAG, "onShowCustomView called");
        // If a full-screen view is already showing, the new request is declined at once by
        // reporting it hidden, so at most one custom view is attached.
        if(customView != null && callback != null) {
            callback.onCustomViewHidden();
            return;
        }

        // Show full screen
        if(fullScreenView != null) {
            fullScreenView.setVisibility(View.VISIBLE);
            // With no full-screen frame, the view is still recorded but never displayed.
            fullScreenView.addView(view);
        }
        customView = view;
        customViewCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        Log.w(TAG, "onShowCustomView called");
        // The requested orientation is dropped; this overload behaves exactly like the
        // two-argument version.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        Log.w(TAG, "onHideCustomView called");
        // Hide custom
        if(customView != null) {
            if(fullScreenView != null) {
                fullScreenView.setVisibility(View.INVISIBLE);
                fullScreenView.removeView(customView);
            }

            // Telling the WebView its custom view is gone lets the page leave full-screen mode.
            if(customViewCallback != null)
                customViewCallback.onCustomViewHidden();

            // Clearing customView lets the next onShowCustomView go through.
            customView = null;
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Log.w(TAG, "onCreateWindow called");

        WebView newWebView = new WebView(view.getContext());
        // 자식 webview의 내부 링크를 선택했을경우 그곳의 url 을 가져와 외부 디바이스의 browser를 열어준다.
        Log.w(TAG, "onCreateWindow called2");
        // The new WebView has only this client, so any network URL it tries to load, for example a
        // link clicked inside a pop-up, is handed to an external app via ACTION_VIEW; other URLs
        // load inside the pop-up view.
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.w(TAG, "onCreateWindow :: " + url);
                if(URLUtil.isNetworkUrl(url)) {
                    Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(newIntent);
                    return true;
                }
                return false;
            }
        });
        Log.w(TAG, "onCreateWindow called3");
        // resultMsg carries a WebViewTransport; setting the new WebView on it and sending the
        // message is how the WebView learns which view hosts the new window. Returning true
        // confirms that a window was created.
        WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
        webViewTransport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    /**
     * Static fields, so the pending callbacks can be reached without this instance; whoever
     * handles the chooser result must call onReceiveValue on them.
     */
    public static ValueCallback<Uri[]> uploadMessage;
    public static ValueCallback<Uri> mUploadMessage;
    public static Uri fileImageURL;

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

        // A callback still pending from an earlier request is answered with null first, so that
        // page is not left waiting forever.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }

        uploadMessage = filePathCallback;

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        // An empty initial-intents array means the chooser lists only apps matching the image
        // GET_CONTENT intent.
        Intent[] intentArray = new Intent[0];

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        // Returning true below promises the WebView that uploadMessage will later receive a value,
        // or null on cancel.
        activity.startActivityForResult(chooserIntent, EpochCorePlayer.REQUEST_CODE_FILE_CHOOSER);


        return true;
    }

    protected void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        // Stores a single-Uri callback in mUploadMessage and opens the same image picker without a
        // custom title, under the same request code as onShowFileChooser.
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(i, ""), EpochCorePlayer.REQUEST_CODE_FILE_CHOOSER);
    }
}
