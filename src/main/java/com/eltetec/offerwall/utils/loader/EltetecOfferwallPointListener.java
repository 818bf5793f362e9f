package com.eltetec.offerwall.utils.loader;

/** The points listener (given by Unity): the balance, the balance left after a use, or the error. */
public interface EltetecOfferwallPointListener {
    void onReceivePoint(int point);

    void onErrorReceivePoint(String message);

    void onResultPoint(int point);

    void onErrorResultPoint(String message);
}
