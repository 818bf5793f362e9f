package com.zalvovan.core;

/**
 * Stand-in for the Zalvovan platform SDK's configuration (the SDK cannot be had): the game code
 * and the platform server's address, settings the host (the start, the tests) sets.
 */
public class ConfigurationImpl {
    /** The platform server (session, authentication); the start and the tests point it at the stand-in. */
    public static String serverUrl;
    public static String gameCode = "mpoker";

    private static final ConfigurationImpl instance = new ConfigurationImpl();

    public static ConfigurationImpl getInstance() {
        return instance;
    }

    public String getGameCode() {
        return gameCode;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
