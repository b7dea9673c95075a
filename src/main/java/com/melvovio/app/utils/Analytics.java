/*
 * trackEvent builds the form body on the caller's thread from the session's app, event and device
 * ids plus the four event fields. It then queues the post on one background thread, so posts go
 * out one at a time in call order. The three-argument overload sends an empty value.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.util.Log;

import com.melvovio.app300000914.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Usage tracking: each event (action, type, id, value) is posted as a form to the analytics URL,
 * off the main thread; a failed post is dropped.
 */
public class Analytics {

    /**
     * The single shared instance, whose one executor serializes every post.
     */
    public static final Analytics instance = new Analytics();

    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    public void trackEvent(String action, String type, String id, String value) {
        // With no app context, nothing is tracked.
        final Context context = EventSession.appContext();
        if (context == null)
            return;
        final String url = context.getString(R.string.analytics_url_dev);
        // Each field is URL-encoded and null becomes empty. For example, action "open page" with
        // value null gives "action=open+page" and "value=".
        final String body = "appid=" + enc(Logger.appId) + "&eventid=" + enc(EventSession.getInstance().getEventId())
                + "&deviceid=" + enc(DeviceUtils.getDeviceId(context))
                + "&action=" + enc(action) + "&type=" + enc(type) + "&id=" + enc(id) + "&value=" + enc(value);
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    // Reading the response code completes the exchange. The response body itself
                    // is never read.
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception e) {
                    Log.d("Analytics", "not sent: " + e.getMessage());
                }
            }
        });
    }

    /**
     * A null or unencodable value yields an empty string, so the key is still sent.
     */
    private static String enc(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public void trackEvent(String action, String type, String id) {
        trackEvent(action, type, id, null);
    }
}
