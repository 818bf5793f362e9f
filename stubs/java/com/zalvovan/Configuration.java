package com.zalvovan;

import com.zalvovan.core.ConfigurationImpl;

/**
 * Stand-in for the Zalvovan platform SDK's public Configuration (the SDK cannot be had): the
 * game code as core.ConfigurationImpl holds it, and the plug-ins' view theme.
 */
public class Configuration {
    /** The theme of the plug-ins' full-screen views. */
    public static final int UIVIEW_DEFAULT_THEME = android.R.style.Theme_DeviceDefault_Light_NoActionBar;

    public static String getGameCode() {
        return ConfigurationImpl.getInstance().getGameCode();
    }
}
