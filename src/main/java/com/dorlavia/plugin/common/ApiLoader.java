/*
 * Sends a form-encoded POST and hands the outcome to a Listener on the activity's UI thread.
 * requestPost rewrites the address when the server property is set, adds the three identity fields
 * from Plugin, and starts a thread that runs post. post writes encode's body, reads the reply with
 * read and picks the callback from the status. Plugin.init must have run first, because the
 * identity fields come from it.
 */
package com.dorlavia.plugin.common;

import android.app.Activity;

import com.dorlavia.plugin.Plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts one form-encoded request on a background thread and reports its outcome on the activity's
 * UI thread.
 */
public class ApiLoader {
    /**
     * Exactly one of these runs per request, always on the UI thread.
     */
    public interface Listener {
        void onHttpTimeout();

        void onHttpSuccess(String json);

        void onHttpError(String json);
    }

    /** When set (e.g. http://127.0.0.1:8080), this replaces the scheme and host of every URL. */
    public static final String SERVER_PROPERTY = "dorlavia.server";

    /**
     * Applies to connecting and to each blocking read separately, so a slow reply can take longer
     * than ten seconds in all.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final Activity activity;
    private final Listener listener;

    public ApiLoader(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void requestPost(String url, Map<String, String> params) {
        String server = System.getProperty(SERVER_PROPERTY);
        // Only the raw path survives the rewrite: a url whose path is /v1/ok goes to the
        // property's value followed by /v1/ok, and its query is dropped.
        final String target = (server == null) ? url : server + URI.create(url).getRawPath();

        // Every signature covers these, but no caller sends them.
        final Map<String, String> form = new HashMap<>(params);
        // Working on a copy leaves the caller's map untouched; these puts replace any same-named
        // caller entry, and a null from Plugin leaves that field out because encode skips nulls.
        form.put("app_id", Plugin.getAppID());
        form.put("service_key", Plugin.getServiceKey());
        form.put("uuid", Plugin.getUniquUserID());

        // A new thread per call, so requests run concurrently and their replies can arrive in any
        // order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(target, form);
            }
        }).start();
    }

    private void post(String url, Map<String, String> form) {
        final int status;
        final String body;

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            try (OutputStream out = connection.getOutputStream()) {
                out.write(encode(form).getBytes(StandardCharsets.UTF_8));
            }

            // Only 200 counts as success; any other status, including other 2xx codes, goes to
            // onHttpError with the error stream's body.
            status = connection.getResponseCode();
            body = read((status == HttpURLConnection.HTTP_OK) ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
        } catch (IOException e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onHttpTimeout();
                }
            });
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status == HttpURLConnection.HTTP_OK) {
                    listener.onHttpSuccess(body);
                } else {
                    listener.onHttpError(body);
                }
            }
        });
    }

    /**
     * Joins key=value pairs with '&' and leaves out null values entirely, so {ts=100, ic=null}
     * gives ts=100; pair order follows HashMap iteration.
     */
    private static String encode(Map<String, String> form) throws IOException {
        StringBuilder encoded = new StringBuilder();

        for (Map.Entry<String, String> field : form.entrySet()) {
            if (field.getValue() == null) {
                continue;
            }

            // The separator goes only between written pairs, so a skipped first entry leaves no
            // leading '&'.
            if (encoded.length() > 0) {
                encoded.append('&');
            }

            encoded.append(URLEncoder.encode(field.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }

        return encoded.toString();
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream gives null when the reply has no body, which becomes an empty payload.
        if (in == null) {
            return "";
        }

        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];

            // The bytes are decoded once at the end, so a UTF-8 character split across two
            // 4096-byte reads stays intact.
            for (int count; (count = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }

            return bytes.toString("UTF-8");
        }
    }
}
