package com.melvovio.app.utils;

import android.content.Context;
import android.util.Log;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Plain HTTP for the app's server calls: form POSTs and GETs that answer the body as a String.
 * Blocking: call it off the main thread.
 */
public class HttpPoster {
    private static final int TIMEOUT_MS = 15000;

    /** Posts the pairs as a form; answers the body, or null when the call fails or the status is not 2xx. */
    public static String post(String url, List<NameValuePair> params, Context context) {
        try {
            return send("POST", url, encode(params));
        } catch (IOException e) {
            Log.e("HttpPoster", "POST " + url + " failed: " + e.getMessage());
            return null;
        }
    }

    /** Encodes the pairs as "a=1&b=2" (UTF-8); a null value is sent empty. */
    static String encode(List<NameValuePair> params) {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (NameValuePair pair : params) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair.getName(), StandardCharsets.UTF_8)).append('=');
                if (pair.getValue() != null) {
                    form.append(URLEncoder.encode(pair.getValue(), StandardCharsets.UTF_8));
                }
            }
        }
        return form.toString();
    }

    /** Sends the request (form is the POST body, null for GET); throws on a failed call or a status other than 2xx. */
    static String send(String method, String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            if (form != null) {
                byte[] body = form.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                InputStream error = connection.getErrorStream();
                throw new IOException("HTTP " + status + (error == null ? "" : ": " + read(error)));
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
