package com.zalvovan.core;

/** Stand-in for the Zalvovan platform SDK's session states (the SDK cannot be had), in order. */
public enum SessionStatus {
    NONE, INITIALIZING, INITIALIZED;

    public int compare(SessionStatus other) {
        return compareTo(other);
    }
}
