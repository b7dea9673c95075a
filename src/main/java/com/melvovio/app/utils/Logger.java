package com.melvovio.app.utils;

/**
 * App-wide ids and names.
 * APP_KEY, CHANNEL_ID and appId all hold the app's id (app.id); appId changes when the container opens another app.
 */
public class Logger {

    public static final String APP_KEY = "300000914";
    public static final String CHANNEL_ID = APP_KEY;
    public static String appId = APP_KEY;
    public static String LOGIN_TYPE = APP_KEY;
    /** Name of the SharedPreferences holding the session (current event). */
    public static final String sessionPrefs = "session";
    public static boolean debugMode = false;

    public static String getAppKey() {
        return appId;
    }
}
