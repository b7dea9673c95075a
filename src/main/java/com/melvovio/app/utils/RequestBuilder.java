package com.melvovio.app.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A server call: built on ApiUrls.getApiUrl(path) (or a full URL), sent on a worker thread; the
 * callback hears onStart on the caller's thread and the answer (a JSON object or array) or the error
 * on the main thread.
 */
public class RequestBuilder {

    public enum Method { GET, POST }

    /** Callbacks of a request; each one does nothing unless overridden. */
    public static class ResponseCallback {
        public void onStart() {
        }

        protected void onSuccess(JSONObject object) throws JSONException {
        }

        protected void onSuccess(JSONArray array) {
        }

        public void onError(String error) {
        }
    }

    private final String url;
    private Method method;
    private final List<NameValuePair> params = new ArrayList<>();
    private ResponseCallback callback = new ResponseCallback();

    /** A call on the API path (e.g. "push/register"), sent as GET unless usePost() is called. */
    public RequestBuilder(Context context, String path) {
        this(context, ApiUrls.getApiUrl(path), Method.GET);
    }

    public RequestBuilder(Context context, String url, Method method) {
        this.url = url;
        this.method = method;
    }

    /**
     * The API URL of the action with the params as its query; encode=true URL-encodes names and
     * values (UTF-8). A null value is sent empty.
     */
    public static String buildUrl(String action, List<NameValuePair> params, boolean encode) {
        StringBuilder query = new StringBuilder();
        for (NameValuePair pair : params) {
            String value = pair.getValue() == null ? "" : pair.getValue();
            query.append(query.length() == 0 ? "" : "&")
                    .append(encode ? URLEncoder.encode(pair.getName(), StandardCharsets.UTF_8) : pair.getName())
                    .append('=')
                    .append(encode ? URLEncoder.encode(value, StandardCharsets.UTF_8) : value);
        }
        String base = ApiUrls.getApiUrl(action);
        return query.length() == 0 ? base : base + (base.contains("?") ? "&" : "?") + query;
    }

    public RequestBuilder addParam(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
        return this;
    }

    public RequestBuilder usePost() {
        method = Method.POST;
        return this;
    }

    public RequestBuilder setCallback(ResponseCallback callback) {
        this.callback = callback;
        return this;
    }

    public void execute() {
        final Handler main = new Handler(Looper.getMainLooper());
        final ResponseCallback target = callback;
        target.onStart();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            String body;
            try {
                String form = HttpPoster.encode(params);
                if (method == Method.POST) {
                    body = HttpPoster.send("POST", url, form);
                } else {
                    String requestUrl = form.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + form;
                    body = HttpPoster.send("GET", requestUrl, null);
                }
            } catch (Exception e) {
                final String error = String.valueOf(e.getMessage());
                main.post(() -> target.onError(error));
                return;
            }
            final String answer = body == null ? "" : body.trim();
            main.post(() -> deliver(target, answer));
        });
    }

    private static void deliver(ResponseCallback target, String answer) {
        try {
            if (answer.startsWith("[")) {
                target.onSuccess(new JSONArray(answer));
            } else {
                target.onSuccess(new JSONObject(answer));
            }
        } catch (JSONException e) {
            target.onError(e.getMessage());
        }
    }
}
