package com.eltetec.offerwall.model;

/** One offer the user joined, with the points it gave. */
public class OfferHistoryItem {
    private final String adName;
    private final int point;

    public OfferHistoryItem(String adName, int point) {
        this.adName = adName;
        this.point = point;
    }

    public String getAdName() {
        return adName;
    }

    public int getPoint() {
        return point;
    }
}
