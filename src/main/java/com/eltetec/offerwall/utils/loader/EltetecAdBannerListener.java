package com.eltetec.offerwall.utils.loader;

/** The banner ad's listener (given by Unity): no banner ad to show. */
public interface EltetecAdBannerListener {
    void adNotFound();
}
