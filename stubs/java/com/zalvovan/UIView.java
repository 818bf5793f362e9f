package com.zalvovan;

/** Stand-in for the Zalvovan platform SDK's UI view kit (the SDK cannot be had): the listener of a shown view. */
public class UIView {
    public interface UIViewListener {
        void onOpened();

        void onClosed();

        void onFailed();

        void onRewarded();
    }
}
