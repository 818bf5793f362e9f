package com.zalvovan;

import com.zalvovan.core.ConfigurationImpl;

/**
 * Stand-in for the Zalvovan platform SDK's public Configuration (the SDK cannot be had): the
 * game code as core.ConfigurationImpl holds it.
 */
public class Configuration {
    public static String getGameCode() {
        return ConfigurationImpl.getInstance().getGameCode();
    }
}
