/*
 * Callbacks a web view reports through: success and failure of a general flow and of web
 * purchases, opening and closing, and two login results carrying id, access and refresh tokens.
 */
package com.platform.epoch;

import java.util.HashMap;

public interface BaseEpochWebViewListener {
    void onSuccess();
    void onSuccess(String key, String userData);
    void onSuccess( HashMap<String, String> map );
    void onFail();
    void onWebPurchaseSuccess();
    void onWebPurchaseSuccess(String key, String userData);
    void onWebPurchaseFail();
    void onClose();
    void onOpen();
    void onJaltaBexLoginSuccess(String idToken, String accessToken, String refreshToken);
    void onEpochWebSocialLogin(String idToken, String accessToken, String refreshToken);
}
