package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.UUID;

/**
 * Stand-in for SafetyNet's reCAPTCHA (the device service and Google's check are not reached): the
 * user is taken to pass the challenge; a connected client gets a new token for the site key, an
 * unconnected one a failed status.
 */
public class SafetyNetApi {
    public static class RecaptchaTokenResult {
        private final Status status;
        private final String token;

        RecaptchaTokenResult(Status status, String token) {
            this.status = status;
            this.token = token;
        }

        public Status getStatus() {
            return status;
        }

        public String getTokenResult() {
            return token;
        }
    }

    public PendingResult<RecaptchaTokenResult> verifyWithRecaptcha(GoogleApiClient client, String siteKey) {
        if (!client.isConnected()) {
            return new PendingResult<>(new RecaptchaTokenResult(new Status(Status.NOT_CONNECTED), null));
        }
        return new PendingResult<>(new RecaptchaTokenResult(new Status(Status.SUCCESS),
                siteKey + "." + UUID.randomUUID()));
    }
}
