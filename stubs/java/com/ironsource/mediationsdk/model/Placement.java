package com.ironsource.mediationsdk.model;

/** Stand-in for ironSource's Placement: the placement a video was shown and rewarded for. */
public class Placement {
    private final String name;

    public Placement(String name) {
        this.name = name;
    }

    public String getPlacementName() {
        return name;
    }
}
