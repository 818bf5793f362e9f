package com.zalvovan.uiview.tos;

import android.app.Activity;
import android.net.Uri;

import com.zalvovan.Configuration;

/**
 * The buy-limit page: the user's age group there sets the level; the level and its expiry that
 * the page reports go to the listener, then the dialog closes.
 */
public class BuyLimitDialog extends TosDialog {
    public interface Listener {
        void onReceived(int buylimitLevel, long expiration);

        void onClosed();

        void onRewarded();

        void onReportPlatformLog(String errorMessage, int errorCode);

        void onReportHandledException(Exception exception);
    }

    private final Listener listener;

    public BuyLimitDialog(Activity activity, String url, Listener listener) {
        super(activity, Configuration.UIVIEW_DEFAULT_THEME);
        this.listener = listener;
        setContentView(page(url));
    }

    @Override
    void onCallback(Uri uri) {
        switch (uri.getHost()) {
            case "buylimit":
                try {
                    listener.onReceived(Integer.parseInt(uri.getQueryParameter("level")),
                            Long.parseLong(uri.getQueryParameter("expiration")));
                } catch (NumberFormatException e) {
                    listener.onReportHandledException(e);
                    return;
                }
                // fall through: the level is kept, the page is done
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
        listener.onReportPlatformLog("[BUYLIMIT] " + message, code);
    }
}
