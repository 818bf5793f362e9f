package com.zalvovan;

/**
 * Stand-in for the Zalvovan platform SDK's Result (the SDK cannot be had): the outcome of a call,
 * a code (0 is success) with a detail code, a message and, for an HTTP failure, the HTTP status.
 */
public class Result {
    public static final String DOMAIN = "com.zalvovan";
    public static final int SUCCESS = 0;
    public static final int NETWORK_UNAVAILABLE = 65537;
    public static final int HTTP_ERROR = 65539;
    public static final int TIMEOUT = 65540;
    public static final int NOT_INITIALIZED = 131073;
    public static final int JSON_ERROR = 196613;

    private final int code;
    private final int detailCode;
    private final String message;
    private final int httpStatusCode;

    public Result(int code, int detailCode, String message, int httpStatusCode) {
        this.code = code;
        this.detailCode = detailCode;
        this.message = message;
        this.httpStatusCode = httpStatusCode;
    }

    public Result(int code, int detailCode, String message) {
        this(code, detailCode, message, 0);
    }

    public Result(int code, String message) {
        this(code, 0, message, 0);
    }

    public String getDomain() {
        return DOMAIN;
    }

    public int getCode() {
        return code;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getMessage() {
        return message;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    @Override
    public String toString() {
        return "Result(" + code + ", " + detailCode + ", " + message + ", http " + httpStatusCode + ")";
    }
}
