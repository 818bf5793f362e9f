package com.zalvovan.uiview.tos;

import android.app.Activity;
import android.net.Uri;

import com.zalvovan.Configuration;

/** The COPPA page where a child's parent's e-mail is given; it closes when the page is done. */
public class ChildrenPrivacyProtectionEmail extends TosDialog {
    public interface Listener {
        void onClosed();

        void onRewarded();

        void onReportPlatformLog(String errorMessage, int errorCode);

        void onReportHandledException(Exception exception);
    }

    private final Listener listener;

    public ChildrenPrivacyProtectionEmail(Activity activity, String url, Listener listener) {
        super(activity, Configuration.UIVIEW_DEFAULT_THEME);
        this.listener = listener;
        setContentView(page(url));
    }

    @Override
    void onCallback(Uri uri) {
        // Hosts other than close and reward are ignored, and the query part of the address is not
        // read here.
        switch (uri.getHost()) {
            case "close":
                dismiss();
                listener.onClosed();
                break;
            case "reward":
                listener.onRewarded();
                break;
        }
    }

    @Override
    void onPageError(String message, int code) {
        listener.onReportPlatformLog("[COPPA] " + message, code);
    }
}
