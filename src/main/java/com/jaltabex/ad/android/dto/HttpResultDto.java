package com.jaltabex.ad.android.dto;

/**
 * The answer to an HTTP request: its status code and its body.
 */
public class HttpResultDto {
    private final int responseCode;
    private final String response;

    public HttpResultDto(int responseCode, String response) {
        this.responseCode = responseCode;
        this.response = response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }
}
