/*
 * Sends a JSON body as a POST with 10-second connect and read timeouts. It returns the status code
 * and the reply text together in an HttpResultDto.
 */
package com.jaltabex.ad.android.utils;

import com.jaltabex.ad.android.dto.HttpResultDto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {

    /**
     * POSTs a JSON body and returns the status code with the body of the answer (the error body
     * for an error status).
     */
    public static HttpResultDto postRequest(URL url, String jsonBody) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Statuses of 400 and above read the error stream, so error replies come back as
            // results instead of exceptions. For example, a 404 gives code 404 with whatever body
            // the server sent.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getErrorStream is null when the server sent no error body, and that case gives an
            // empty string.
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) > 0; ) body.write(buffer, 0, n);
                }
            }
            return new HttpResultDto(code, body.toString("UTF-8"));
        } finally {
            // The connection is released even when writing the body or reading the status throws.
            // The IOException still reaches the caller.
            conn.disconnect();
        }
    }
}
