/*
 * Callback pair reporting either a result string or an error message.
 */
package com.platform.epoch;

public interface EpochNativeCallBack {

    void OnSuccess(String msg);
    void OnError(String errorMsg);
}
