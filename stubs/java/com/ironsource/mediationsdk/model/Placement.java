package com.ironsource.mediationsdk.model;

/** Stand-in for ironSource's Placement: the placement a video was rewarded for (the app reads nothing from it). */
public class Placement {
}
