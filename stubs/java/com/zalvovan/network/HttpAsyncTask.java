package com.zalvovan.network;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Zalvovan platform SDK's HTTP task (the SDK cannot be had): makes the request
 * off the main thread, tries again on a network error or a 5xx answer (each try waits longer, by
 * the multiplier) and hands the Result and the answer's text to the listener on the main thread.
 */
public class HttpAsyncTask {
    public interface HttpAsyncTaskListener {
        void onReceive(Result result, String content);
    }

    private final String url;
    private final String method;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int retryCount = 0;
    private float retryMultiplier = 1.0f;
    private int timeoutMs = 10000;

    public HttpAsyncTask(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setRetryMultiplier(float retryMultiplier) {
        this.retryMultiplier = retryMultiplier;
    }

    public void execute(final byte[] body, final HttpAsyncTaskListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Result[] result = new Result[1];
                final String[] content = new String[1];
                int timeout = timeoutMs;
                for (int attempt = 0; attempt <= retryCount; attempt++, timeout += (int) (timeout * retryMultiplier)) {
                    content[0] = null;
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setRequestMethod(method);
                        connection.setConnectTimeout(timeout);
                        connection.setReadTimeout(timeout);
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                        if (body != null) {
                            connection.setDoOutput(true);
                            try (OutputStream out = connection.getOutputStream()) {
                                out.write(body);
                            }
                        }
                        int status = connection.getResponseCode();
                        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                        content[0] = in == null ? "" : read(in);
                        connection.disconnect();
                        if (status < 300) {
                            result[0] = new Result(Result.SUCCESS, "");
                            break;
                        }
                        result[0] = new Result(Result.HTTP_ERROR, 0, "HTTP " + status, status);
                        if (status < 500) {
                            break;
                        }
                    } catch (SocketTimeoutException e) {
                        result[0] = new Result(Result.TIMEOUT, String.valueOf(e));
                    } catch (IOException | RuntimeException e) {
                        result[0] = new Result(Result.NETWORK_UNAVAILABLE, String.valueOf(e));
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceive(result[0], content[0]);
                    }
                });
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
