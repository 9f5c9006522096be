/*
 * Sends one HTTP request and reports back on the main thread. The constructor settles the target
 * url, taking the server from the server_host preference when one is set. It then posts onStart
 * and starts a worker thread. The worker builds the form with formBody, POSTs it, reads the reply
 * with readAll and posts onResult or onError. A request is never retried or cancelled, and each
 * object serves one call.
 */
package com.elnovio.wings.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elnovio.wings.model.CallParams;
import com.elnovio.wings.utility.AppPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends one request as soon as it is built: an HTTP POST of the set CallParams fields as a form,
 * on its own thread. The listener hears onStart before, and onResult(tag, body) or onError after,
 * always on the main thread.
 */
public final class WingsRequest {

    /**
     * Preference (AppPreferences) naming the server to use instead of the one in the url, e.g.
     * "http://127.0.0.1:8080". Empty by default: the url is used as given.
     */
    private static final String SERVER_HOST_KEY = "server_host";

    /**
     * Applies to connecting and, separately, to each blocking read, so a slow server can take
     * longer than 15 seconds in all before onError.
     */
    private static final int TIMEOUT_MS = 15000;

    public interface RequestListener {
        void onStart();

        void onResult(String requestTag, String response);

        void onError();
    }

    private final RequestListener listener;
    private final String tag;
    private final String url;
    private final CallParams params;
    /**
     * Bound to the main looper whatever thread builds the request, so every listener call runs on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WingsRequest(Context context, RequestListener listener, String tag, String url, CallParams params) {
        this.listener = listener;
        this.tag = tag;
        this.params = params;
        AppPreferences.getInstance(context);
        // Resolved once here, so a later change of the preference does not affect a request
        // already built.
        this.url = serverUrl(url, AppPreferences.getString(SERVER_HOST_KEY));
        // onStart is queued before the worker even starts, and the result is queued later on the
        // same looper, so onStart always runs first.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                WingsRequest.this.listener.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                send();
            }
        }, "WingsRequest-" + tag).start();
    }

    /**
     * "http://a.example:80/x/y?q" with host "http://127.0.0.1:8080" gives
     * "http://127.0.0.1:8080/x/y?q".
     */
    private static String serverUrl(String url, String host) {
        // A null, empty or blank preference keeps the url unchanged.
        if (host == null || host.trim().length() == 0) {
            return url;
        }
        try {
            String base = host.trim();
            // One trailing slash is dropped because getFile() starts with its own slash.
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            // getFile() is the path plus query; the url's own host, port and any fragment are
            // dropped.
            return base + new URL(url).getFile();
        } catch (Exception e) {
            e.printStackTrace();
            return url;
        }
    }

    private void send() {
        HttpURLConnection connection = null;
        try {
            // Encoded before any connection opens, and as bytes, because fixed-length mode needs
            // the exact byte count, not the character count.
            byte[] form = formBody().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Sends a Content-Length header and streams the body unbuffered; writing a different
            // number of bytes than form.length fails the request.
            connection.setFixedLengthStreamingMode(form.length);
            OutputStream out = connection.getOutputStream();
            out.write(form);
            out.close();
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an exception so it takes the same onError path
            // as network failures; the error body is never read.
            if (code < 200 || code > 299) {
                throw new java.io.IOException("HTTP " + code);
            }
            final String body = readAll(connection.getInputStream());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(tag, body);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError();
                }
            });
        } finally {
            // Runs on success and failure alike, releasing the connection once the reply is read
            // or abandoned.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * One name=value pair per CallParams field that is not null, e.g. "name=Asha&email=a%40b.in".
     */
    private String formBody() throws Exception {
        StringBuilder form = new StringBuilder();
        // With null params the body is empty and a zero-length POST is sent.
        if (params != null) {
            // getFields() returns the public fields in no guaranteed order, so the order of pairs
            // in the body is not fixed.
            for (Field field : CallParams.class.getFields()) {
                Object value = field.get(params);
                // Only null is skipped: an empty string is still sent as name= with nothing after
                // it.
                if (value != null) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    // URLEncoder uses form encoding, so a space becomes + and @ becomes %40.
                    form.append(URLEncoder.encode(field.getName(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(value.toString(), "UTF-8"));
                }
            }
        }
        return form.toString();
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads 4096-byte chunks until the stream ends.
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // Decoding the whole body at once keeps a multi-byte UTF-8 character split across two
        // reads intact.
        return bytes.toString("UTF-8");
    }
}
