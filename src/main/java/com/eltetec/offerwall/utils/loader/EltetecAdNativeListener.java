package com.eltetec.offerwall.utils.loader;

/** The native ad's listener (given by Unity): no native ad, and whether a click joined the bound ad. */
public interface EltetecAdNativeListener {
    void adNotFound();

    void onClickResult(boolean joined);
}
