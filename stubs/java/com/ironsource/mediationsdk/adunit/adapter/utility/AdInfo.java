package com.ironsource.mediationsdk.adunit.adapter.utility;

/** Stand-in for ironSource's AdInfo: the ad unit an event is about. */
public class AdInfo {
    public final String adUnit;

    public AdInfo(String adUnit) {
        this.adUnit = adUnit;
    }
}
