package com.eltetec.offerwall.unity;

/** Unity's listener of the offerwall screen: loaded, failed, closed. */
public interface EltetecOfferwallUnityListener {
    void onOfferwallLoadComplete();

    void onOfferwallLoadError();

    void onOfferwallClosed();
}
