package com.eltetec.offerwall.utils.loader;

import com.eltetec.offerwall.ad.model.AdItem;

/** The answer of AdLoader: the ad of the asked type, or none. */
public interface AdLoadCallback {
    void onAdNotFound();

    void onAdLoaded(AdItem item);
}
