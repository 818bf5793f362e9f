package com.eltetec.offerwall.model;

import java.io.Serializable;

/** One of the user's joined ads that an inquiry can be about. */
public class CsAd implements Serializable {
    private final String adId;
    private final String adName;

    public CsAd(String adId, String adName) {
        this.adId = adId;
        this.adName = adName;
    }

    public String getAdId() {
        return adId;
    }

    public String getAdName() {
        return adName;
    }
}
