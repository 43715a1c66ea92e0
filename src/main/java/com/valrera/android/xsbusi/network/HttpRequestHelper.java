/*
 * Runs HTTP calls on a shared cached thread pool and hands each result to the main thread through
 * a Handler on the main looper. post is the only method that touches the network: it sends a JSON
 * body as a POST, or a GET when there is none, and treats any status but 200 as a failure. get
 * adapts post to a callback that gets no error details.
 */
package com.valrera.android.xsbusi.network;

import android.os.Handler;
import android.os.Looper;

import com.valrera.android.xsbusi.utils.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plain HTTP on a background thread; the callback runs on the main thread.
 */
public class HttpRequestHelper {

    public interface RequestCallback {
        void onRequestOk(String result);

        void onRequestError();
    }

    /**
     * Also told the HTTP status of a failed request (-1 when nothing answered).
     */
    public interface PostCallback {
        void onRequestOk(String result);

        void onRequestError(int httpCode, String message);
    }

    private static final int TIMEOUT = 10000;
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void get(String url, RequestCallback callback) {
        post(url, null, new PostCallback() {
            @Override
            public void onRequestOk(String result) {
                callback.onRequestOk(result);
            }

            @Override
            public void onRequestError(int httpCode, String message) {
                callback.onRequestError();
            }
        });
    }

    /**
     * Posts the JSON; with none, a GET.
     */
    public static void post(String url, String json, PostCallback callback) {
        // Bound to the main looper, so callbacks reach the main thread whichever thread calls
        // post.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Stays -1 when the connection or the write fails before a status arrives.
            int httpCode = -1;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Connect and read each get 10 seconds.
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                if (json != null) {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(json.getBytes(StandardCharsets.UTF_8));
                    }
                }
                httpCode = conn.getResponseCode();
                // Any other status, 201 and 204 included, goes to onRequestError with that status.
                if (httpCode != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("HTTP " + httpCode);
                }
                String result;
                try (InputStream in = conn.getInputStream()) {
                    result = Utils.readText(in);
                }
                mainHandler.post(() -> callback.onRequestOk(result));
            } catch (Exception e) {
                // Copied because the lambda needs an effectively final value; String.valueOf turns
                // a null exception message into the text "null".
                int code = httpCode;
                mainHandler.post(() -> callback.onRequestError(code, String.valueOf(e.getMessage())));
            }
        });
    }
}
