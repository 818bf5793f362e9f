package com.eltetec.offerwall;

/** Asked by the offerwall view's close control to close the screen that holds it. */
public interface EltetecOfferwallReqCloseListener {
    void onReqClose();
}
