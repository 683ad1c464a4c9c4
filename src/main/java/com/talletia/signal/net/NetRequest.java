/*
 * Each public method names a server path and hands its body to send. send starts a new thread,
 * runs postJson there, and posts onSuccess or onFailure back through a main-looper Handler.
 * postJson writes the JSON, requires HTTP 200 and reads the whole answer as UTF-8 text. No state
 * is kept between calls, so any number of requests can run at once.
 */
package com.talletia.signal.net;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts JSON bodies to the app's server on a background thread and hands the answer to an
 * HttpCallback on the main thread. The server's address is the system property signal.server.
 */
public class NetRequest {

    private static final String DEFAULT_SERVER = "http://localhost:8080";
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Uploads a speed result; the answer holds its rank.
     */
    public void post(JSONObject body, HttpCallback<String> callback) {
        send("/speed/upload", body, callback);
    }

    /**
     * Asks for the fastest results from index, at most count.
     */
    public void postTopN(JSONObject body, HttpCallback<String> callback) {
        send("/speed/top", body, callback);
    }

    /**
     * Asks for the rank of a speed, with the results just above and below it.
     */
    public void postSpecial(JSONObject body, HttpCallback<String> callback) {
        send("/speed/special", body, callback);
    }

    /**
     * Submits a signal reading.
     */
    public void postSignal(JSONObject body, HttpCallback<String> callback) {
        send("/signal", body, callback);
    }

    private void send(final String path, final JSONObject body, final HttpCallback<String> callback) {
        // Created on the calling thread but bound to the main looper, so callbacks reach the main
        // thread whichever thread called.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The property is read on every request, so changing it affects later calls;
                    // when it is unset, DEFAULT_SERVER is used.
                    final String answer = postJson(System.getProperty("signal.server", DEFAULT_SERVER) + path, body);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(answer);
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Every IOException, including the one thrown for a non-200 status,
                            // reaches onFailure with its text and errorNo "-1".
                            callback.onFailure(e.toString(), "-1");
                        }
                    });
                }
            }
        }).start();
    }

    private static String postJson(String url, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 10 s each for connecting and for waiting on data; a timeout throws an IOException
            // and so ends in onFailure.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            // Closing the output finishes the body before the response code is read.
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A status such as 404 becomes "HTTP 404" in the failure message.
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads chunks of up to 4096 bytes until read returns -1 at the end of the stream,
            // appending each one.
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return answer.toString("UTF-8");
        } finally {
            // Disconnect runs on success and on failure alike.
            connection.disconnect();
        }
    }
}
