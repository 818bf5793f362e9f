package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' GoogleApiClient (the device service is not rebuilt): only the
 * type, as the field that the launcher activity declares.
 */
public abstract class GoogleApiClient {
}
