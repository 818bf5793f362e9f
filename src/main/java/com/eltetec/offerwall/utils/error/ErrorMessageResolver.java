package com.eltetec.offerwall.utils.error;

import android.content.Context;
import android.text.TextUtils;

import com.eltetec.offerwall.R;

/** The text a screen shows for a loader's error: the server's message, or a network error when no answer came. */
public class ErrorMessageResolver {
    private final Context context;

    public ErrorMessageResolver(Context context) {
        this.context = context;
    }

    /** code -1 means the server was not reached; null when the server gave no message. */
    public String getMessage(int code, String message) {
        if (code == -1) {
            return context.getString(R.string.eltetec_network_error);
        }
        return TextUtils.isEmpty(message) ? null : message;
    }
}
