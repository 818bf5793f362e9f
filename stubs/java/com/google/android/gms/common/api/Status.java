package com.google.android.gms.common.api;

/** Stand-in for Google Play services' call status (the device service is not rebuilt): a code, 0 for success. */
public final class Status {
    public static final int SUCCESS = 0;
    /** The API client was not connected. */
    public static final int NOT_CONNECTED = 4;
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
