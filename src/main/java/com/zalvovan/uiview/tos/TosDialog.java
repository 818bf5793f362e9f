package com.zalvovan.uiview.tos;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * What the terms of service's dialogs share: full-size views, web pages that hand their outcome to
 * the dialog by going to an nmtos:// address, buttons labelled from the app's strings, and the
 * activity's resume, pause and configuration changes passed on to the pages.
 */
abstract class TosDialog extends Dialog {
    static final String CALLBACK_SCHEME = "nmtos";

    /**
     * Every web view made by page, in creation order; nothing removes them.
     */
    private final List<WebView> webViews = new ArrayList<>();

    TosDialog(Context context, int theme) {
        super(context, theme);
    }

    WebView page(String url) {
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (!CALLBACK_SCHEME.equals(uri.getScheme())) {
                    return false;
                }
                onCallback(uri);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only failures of the page itself are reported, not of images or scripts inside
                // it; the message is the error's description, " : " and the request's address.
                if (request.isForMainFrame()) {
                    onPageError(error.getDescription() + " : " + request.getUrl(), error.getErrorCode());
                }
            }
        });
        webView.loadUrl(url);
        webViews.add(webView);
        return webView;
    }

    Button button(String name, View.OnClickListener onClick) {
        Button button = new Button(getContext());
        button.setText(Utils.getStringId(getContext(), name));
        button.setOnClickListener(onClick);
        return button;
    }

    static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * Height 0 with weight 1, so in a vertical column every view given these params gets an equal
     * share of the leftover height; two pages split it in half.
     */
    static LinearLayout.LayoutParams filling() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
    }

    /** A page went to host (and query) of the nmtos:// address uri. */
    void onCallback(Uri uri) {
    }

    void onPageError(String message, int code) {
    }

    public void onResume() {
        for (WebView webView : webViews) {
            webView.onResume();
        }
    }

    public void onPause() {
        for (WebView webView : webViews) {
            webView.onPause();
        }
    }

    public void onConfigurationChanged() {
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
