package com.ironsource.mediationsdk.logger;

/** Stand-in for ironSource's IronSourceError: why a video could not be shown. */
public class IronSourceError {
    private final String message;

    public IronSourceError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
