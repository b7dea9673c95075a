package com.melvovio.app.utils;

/**
 * App-wide ids and names, and the app's log.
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

    /** Log lines tagged with the caller's tag; error ≡ AppLog.e, d ≡ debug ≡ log ≡ print. */
    public static class Log {
        private static final String TAG = "Melvovio";

        public static void error(String tag, String msg) {
            android.util.Log.e(tag, String.valueOf(msg));
        }

        public static void error(String msg) {
            error(TAG, msg);
        }

        public static void d(String tag, String msg) {
            android.util.Log.d(tag, String.valueOf(msg));
        }

        public static void debug(String tag, String msg) {
            d(tag, msg);
        }

        public static void log(String tag, String msg) {
            d(tag, msg);
        }

        public static void print(String tag, String msg) {
            d(tag, msg);
        }
    }
}
