package com.eltetec.offerwall.utils.view.agree;

/** The terms dialog's two answers. */
public interface AgreeListener {
    void onPositive();

    void onNegative();
}
