package com.google.android.gms.common.api;

/** Stand-in for Google Play services' API handle (the device service is not rebuilt): the type only. */
public final class Api<O> {
}
