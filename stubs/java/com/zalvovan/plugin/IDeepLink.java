package com.zalvovan.plugin;

import android.net.Uri;

/** Stand-in for the Zalvovan platform SDK's deep-link plug-in interface (the SDK cannot be had). */
public interface IDeepLink {
    void onDeepLink(Uri deepLink);
}
