package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.Api;

/** Stand-in for Google Play services' SafetyNet entry point (the device service is not rebuilt). */
public final class SafetyNet {
    public static final Api<Object> API = new Api<>();
    public static final SafetyNetApi SafetyNetApi = new SafetyNetApi();
}
