package com.ironsource.mediationsdk.adunit.adapter.utility;

/** Stand-in for ironSource's AdInfo: the ad an event is about (the app reads nothing from it). */
public class AdInfo {
}
