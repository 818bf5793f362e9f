/*
 * Sends every offerwall request as a UTF-8 form POST to baseUrl plus a path and parses the reply
 * as one JSON object. post() does the blocking work and can be called directly from a background
 * thread. request() runs post() on a shared cached thread pool, then switches to the main looper,
 * where it chooses one of the Callback's two methods. A reply "result" of 0 means success;
 * anything else, including a missing "result", is an error that carries the server's "message".
 */
package com.eltetec.offerwall.utils.loader;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The loaders' one request helper: a form POST to the offerwall server, answered in JSON. */
public final class ServerApi {
    /** The offerwall server's address; runs and tests set it to the stand-in. */
    public static String baseUrl = "https://api.eltetec.example";

    /**
     * A cached pool reuses idle threads and creates new ones when all are busy, so simultaneous
     * requests do not wait on each other.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    public interface Callback {
        void onResult(JSONObject json) throws Exception;

        void onError(int code, String message);
    }

    /** Posts params to path; returns the answer, whose "result" is 0 when the server did it. */
    public static JSONObject post(String path, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Null values are left out entirely. For example, in the map's iteration order, {a=1,
            // b=null, c=x y} gives the body "a=1&c=x+y".
            if (e.getValue() == null) continue;
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // setDoOutput makes HttpURLConnection send the request as a POST with this body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // getInputStream throws for an HTTP error status, so a 4xx or 5xx reply reaches the caller
        // as an exception, not as JSON.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            // disconnect in finally releases the connection even when reading or JSON parsing
            // fails.
            connection.disconnect();
        }
    }

    /** Posts off the main thread and answers on it: onResult for result 0, else onError. */
    public static void request(final String path, final Map<String, String> params, final Callback callback) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = null;
                String failure = null;
                try {
                    answer = post(path, params);
                } catch (Exception e) {
                    // The exception's text becomes the error message, and the answer stays null,
                    // which the main-thread step treats as failure.
                    failure = String.valueOf(e);
                }
                final JSONObject json = answer;
                final String error = failure;
                // Posting to a Handler on the main looper moves every callback onto the UI thread,
                // so loaders and their listeners may touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (json == null) {
                            callback.onError(-1, error);
                        } else if (json.optInt("result", -1) != 0) {
                            callback.onError(json.optInt("result", -1), json.optString("message"));
                        } else {
                            // An exception thrown while the callback reads the answer becomes
                            // onError(-1, text). This is how a loader's getInt or getJSONArray
                            // failure ends up in its error method.
                            try {
                                callback.onResult(json);
                            } catch (Exception e) {
                                callback.onError(-1, String.valueOf(e));
                            }
                        }
                    }
                });
            }
        });
    }
}
