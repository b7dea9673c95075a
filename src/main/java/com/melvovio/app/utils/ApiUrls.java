/*
 * Builds server addresses and request keys by choosing string resources according to an
 * environment name. getEnvironment returns the environment string resource, or, for test builds,
 * the result of resolveEnvironment's lookup through the current event, its app and the
 * appcontainer records in DataStore, falling back to aws-eu. Each per-service base getter switches
 * on that name, and joinUrl appends a path unless the path is already an absolute http or https
 * address. Cookie addresses come from the cookiedomain field of the current app record.
 * parseJsonResponse reads a response stream into a JSONObject.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.views.ColouredToolbar;
import com.melvovio.app300000914.R;

import database.DataStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUrls {

    public static String getApiUrl(String path) {
        return joinUrl(getBaseApiUrl(), path);
    }

    public static String getGatewayUrl(String path) {
        // Removes every gateway/call/1.5/ segment from the API base before joining, so the path is
        // appended to what remains of that base.
        return joinUrl(getBaseApiUrl().replace("gateway/call/1.5/", ""), path);
    }

    /**
     * Returns true only if all three checks pass: java.net.URL parses the string, URLUtil accepts
     * it, and the whole string matches Patterns.WEB_URL. Null or empty input returns false.
     */
    public static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url))
            return false;

        try {
            new URL(url);

            return URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches();
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Any name not listed, including the empty string that getEnvironment returns for a null
     * context, falls to the default base_api_url resource.
     */
    public static String getBaseApiUrl() {
        Context context = TCApplication.getInstance().getApplicationContext();
        String environment = getEnvironment(context);

        switch (environment) {
            case "aws-stage":
                return context.getString(R.string.base_api_url_stage);
            case "aws-qa":
                return context.getString(R.string.base_api_url_qa);
            case "aws-eu":
                return context.getString(R.string.base_api_url_eu);
            case "aws-noram":
                return context.getString(R.string.base_api_url_noram);
            case "aws-us":
                return context.getString(R.string.base_api_url_us);
            case "aws-jpmc":
                return context.getString(R.string.base_api_url_jpmc);
            case "aws-perf":
                return context.getString(R.string.base_api_url_perf);
            case "aws-jpmc-uat":
                return context.getString(R.string.base_api_url_jpmc_uat);
            case "aws-syd":
                return context.getString(R.string.base_api_url_syd);
            case "aws-uat":
                return context.getString(R.string.base_api_url_uat);
            default:
                return context.getString(R.string.base_api_url);
        }
    }

    /**
     * Uses the same environment names and fallback as getBaseApiUrl, mapped to the stream
     * resources.
     */
    public static String getBaseStreamUrl() {
        Context context = TCApplication.getInstance().getApplicationContext();
        String environment = getEnvironment(context);

        switch (environment) {
            case "aws-stage":
                return context.getString(R.string.base_stream_url_stage);
            case "aws-qa":
                return context.getString(R.string.base_stream_url_qa);
            case "aws-eu":
                return context.getString(R.string.base_stream_url_eu);
            case "aws-noram":
                return context.getString(R.string.base_stream_url_noram);
            case "aws-us":
                return context.getString(R.string.base_stream_url_us);
            case "aws-jpmc":
                return context.getString(R.string.base_stream_url_jpmc);
            case "aws-perf":
                return context.getString(R.string.base_stream_url_perf);
            case "aws-jpmc-uat":
                return context.getString(R.string.base_stream_url_jpmc_uat);
            case "aws-syd":
                return context.getString(R.string.base_stream_url_syd);
            case "aws-uat":
                return context.getString(R.string.base_stream_url_uat);
            default:
                return context.getString(R.string.base_stream_url);
        }
    }

    public static String getStreamUrl(String path) {
        return joinUrl(getBaseStreamUrl(), path);
    }

    /**
     * Used only for test builds. With no current event, it reads the first appcontainer record's
     * environment, defaulting to aws-eu. With an event, it tries the event record's own
     * environment, then the environment of its app. That app is found by the event's appid, or by
     * Logger.appId when the event has none.
     */
    private static String resolveEnvironment() {
        String eventId = EventSession.getInstance().getEventId();
        String environment;

        if (eventId == null) {
            environment = DataStore.getFirst("appcontainer").getOrDefault("environment", "aws-eu");
        } else {
            FeedItem item = DataStore.findItem("events", "id", eventId);

            if (item.has("environment")) {
                environment = item.get("environment");
            } else {
                FeedItem appRecord = new FeedItem();

                if (item.has("appid")) {
                    String id = item.get("appid");
                    appRecord = DataStore.findItem("app", "id", id);
                } else {
                    appRecord = DataStore.findItem("app", "id", Logger.appId);
                }

                if (appRecord.has("environment")) {
                     environment = appRecord.get("environment");
                } else {
                     environment = "";
                }

                // Reached only when the app record gave no environment. The appcontainer record
                // matched by tceventid is tried first. The one matched by tcappid is tried only if
                // the result is still empty and the app record has an id.
                if (StringUtils.isEmpty(environment)) {
                    environment = DataStore.findItem("appcontainer", "tceventid", eventId).get("environment");

                    if (StringUtils.isEmpty(environment) && appRecord.has("id")) {
                        String appId = appRecord.get("id");
                        environment = DataStore.findItem("appcontainer", "tcappid", appId).get("environment");
                    }
                }
            }
        }

        // Any lookup chain that ends empty resolves to aws-eu.
        if (StringUtils.isEmpty(environment)) {
            return "aws-eu";
        }
        return environment;
    }

    public static String getGlobalServiceUrl(String path) {
        return joinUrl(getGlobalServiceBase(), path);
    }

    /**
     * Unlike the other base getters, this reads the environment resource directly, so test builds
     * never go through resolveEnvironment here. Production regions and unknown names use the prod
     * service, qa and uat share the qa service, and stage has its own.
     */
    public static String getGlobalServiceBase() {
        Context context = TCApplication.getInstance().getApplicationContext();
        String environment = context.getString(R.string.environment);

        switch (environment) {
            case "aws-noram":
            case "aws-eu":
            case "aws-us":
            case "aws-jpmc":
            case "aws-perf":
            case "aws-jpmc-uat":
            case "aws-syd":
                return context.getString(R.string.loopd_global_service_prod);
            case "aws-qa":
            case "aws-uat":
                return context.getString(R.string.loopd_global_service_qa);
            case "aws-stage":
                return context.getString(R.string.loopd_global_service_stage);
            default:
                return context.getString(R.string.loopd_global_service_prod);
        }
    }

    public static String getCookieUrl(Context context, String path) {
        return joinUrl(getCookieBaseUrl(context), path);
    }

    /**
     * Gives the same result as getCookieUrl.
     */
    public static String buildUrl(Context context, String path) {
        return getCookieUrl(context, path);
    }

    public static String getCookieBaseUrl(Context context) {
        if (context == null) { return ""; }
        FeedItem appRecord = DataStore.findItem("app", "id", Logger.appId);
        String cookieDomain = appRecord.getOrDefault("cookiedomain", "");
        return "https://" + cookieDomain + "/";
    }

    public static String getCookieDomain(Context context) {
        if (context == null) { return ""; }
        FeedItem appRecord = DataStore.findItem("app", "id", Logger.appId);
        return appRecord.getOrDefault("cookiedomain", "");
    }

    public static String getSecretKey() {
        return PushUtil.getKeyPrefix() + "4cFU";
    }

    /**
     * Keyed by the same environment name that getEnvironment resolves for the base URLs, so a test
     * build's resolved environment also selects the key.
     */
    public static String getApiSecret(Context context) {
        return getEnvironmentKey(context, getEnvironment(context));
    }

    /**
     * Only production region names get the live analytics address. perf, qa, uat, stage and
     * unknown names, including the empty string from a null context, get the dev address.
     */
    public static String getAnalyticsUrl() {
        Context context = TCApplication.getInstance().getApplicationContext();
        String environment = getEnvironment(context);

        switch (environment) {
            case "aws-noram":
            case "aws-eu":
            case "aws-us":
            case "aws-jpmc":
            case "aws-jpmc-uat":
            case "aws-syd":
                return context.getString(R.string.analytics_url_live);
            default:
                return context.getString(R.string.analytics_url_dev);
        }
    }

    public static String getSocketBaseUrl() {
        return PushUtil.getSenderId() + "+";
    }

    /**
     * Adds no separator, so "a/" + "b" gives "a/b" but "a" + "b" gives "ab". A null path throws
     * NullPointerException at startsWith.
     */
    private static String joinUrl(String host, String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return host + path;
    }

    /**
     * Uses the same environment names and fallback as getBaseApiUrl, mapped to the upload
     * resources.
     */
    public static String getUploadUrl() {
        Context context = TCApplication.getInstance().getApplicationContext();
        String environment = getEnvironment(context);

        switch (environment) {
            case "aws-stage":
                return context.getString(R.string.base_upload_url_stage);
            case "aws-qa":
                return context.getString(R.string.base_upload_url_qa);
            case "aws-eu":
                return context.getString(R.string.base_upload_url_eu);
            case "aws-noram":
                return context.getString(R.string.base_upload_url_noram);
            case "aws-us":
                return context.getString(R.string.base_upload_url_us);
            case "aws-jpmc":
                return context.getString(R.string.base_upload_url_jpmc);
            case "aws-perf":
                return context.getString(R.string.base_upload_url_perf);
            case "aws-jpmc-uat":
                return context.getString(R.string.base_upload_url_jpmc_uat);
            case "aws-syd":
                return context.getString(R.string.base_upload_url_syd);
            case "aws-uat":
                return context.getString(R.string.base_upload_url_uat);
            default:
                return context.getString(R.string.base_upload_url);
        }
    }

    /**
     * Joins all lines with the line breaks dropped, then parses the result. An IOException or
     * JSONException is logged and returns null, so callers must check for null.
     */
    public static JSONObject parseJsonResponse(InputStream responseStream) {
        BufferedReader reader;
        StringBuilder result = new StringBuilder();
        String line;
        JSONObject jsonObject;
        String json;

        try {
            // StandardCharsets is used above API 18. Older versions name the charset as a string,
            // which can throw UnsupportedEncodingException, an IOException caught below.
            if (Build.VERSION.SDK_INT > 18) {
                reader = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8));
            } else {
                reader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
            }

            while ((line = reader.readLine()) != null) {
                result.append(line);
            }

            json = result.toString();
            jsonObject = new JSONObject(json);

            Log.d("UrlUtil", "Json after parsing the response : " + jsonObject.toString());

        } catch (IOException | JSONException e) {
            Log.e("Melvovio", String.valueOf(e.getMessage()));
            return null;
        }
        return jsonObject;
    }

    /**
     * A null context gives the empty string, which every environment switch sends to its default
     * branch. Test builds resolve the name from DataStore; all other builds read the environment
     * resource.
     */
    private static String getEnvironment(Context context) {
        if (context == null) { return ""; }
        if (BroadcastUtils.isTestBuild()) {
            return resolveEnvironment();
        }
        return context.getString(R.string.environment);
    }

    /**
     * Each known environment joins a RandomStrings.generate segment, whose length argument differs
     * per environment, the AuthKeyGenerator part for that environment, and an environment-specific
     * tail. A null context or environment, or an unknown name, gives the empty string.
     */
    public static String getEnvironmentKey(Context context, String environment) {
        if (context == null || environment == null) {
            return "";
        }

        switch (environment) {
            case "aws-qa":
                return RandomStrings.generate(2) + AuthKeyGenerator.forEnvironment(environment) + "Qnbcy:";
            case "aws-stage":
                return RandomStrings.generate(51) + AuthKeyGenerator.forEnvironment(environment) + "nfD*;Ti]";
            case "aws-uat":
                return RandomStrings.generate(6) + AuthKeyGenerator.forEnvironment(environment) + "/*zv++";
            case "aws-perf":
                return RandomStrings.generate(4) + AuthKeyGenerator.forEnvironment(environment) + "gfgnHHDMb2";
            case "aws-eu":
                return RandomStrings.generate(13) + AuthKeyGenerator.forEnvironment(environment) + decoding.ResourceDecoder.decode(context.getString(R.string.avcvadfaaf));
            case "aws-noram":
            case "aws-us":
            case "aws-jpmc":
            case "aws-jpmc-uat":
                return RandomStrings.generate(12) + AuthKeyGenerator.forEnvironment(environment) + ColouredToolbar.getToolbaaaaar() + context.getString(R.string.qreczvrqerq) + "2";
            case "aws-syd":
                return RandomStrings.generate(83) + AuthKeyGenerator.forEnvironment(environment) + AsyncInputOperations.transform(context.getString(R.string.azcmioqerlcaerq));
            default:
                return "";
        }
    }
}
