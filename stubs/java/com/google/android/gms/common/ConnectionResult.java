package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result (the device service is not rebuilt): the
 * type only, as the stand-in client's connection does not fail.
 */
public final class ConnectionResult {
}
