package com.platform.epoch;

import java.util.HashMap;

/**
 * Web view outcomes. The overloads carry nothing, an auth key and id, or purchase fields.
 */
public interface BaseEpochWebViewListener {
    void onSuccess();
    void onSuccess(String authKey, String epochId);
    void onSuccess( HashMap<String, String> Purchase );
    void onFail();
    void onWebPurchaseSuccess();
    void onWebPurchaseSuccess(String authKey, String epochId);
    void onWebPurchaseFail();
    void onClose();
    void onOpen();
    void onJaltaBexLoginSuccess(String mediaCode, String virtualCode, String jaltabexToken);
    void onEpochWebSocialLogin(String mediaCode, String innerMediaCode, String urlParam);
}
