package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/** The app's stored settings and saved logins: one SharedPreferences file, keys by namespace. */
public class CredentialManager {

    static final String PREFS = "credentials";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String get(Context context, String namespace, String key, String def) {
        return prefs(context).getString(namespace + "." + key, def);
    }

    public static void put(Context context, String namespace, String key, String value) {
        prefs(context).edit().putString(namespace + "." + key, value).apply();
    }

    public static class FingerprintPrefs {

        /** The user was asked once whether to log in by fingerprint. */
        public static void setFingerprintPromptShown(Context context, boolean shown) {
            prefs(context).edit().putBoolean("fingerprint.promptshown", shown).apply();
        }

        public static void setFingerprintEnabled(Context context, boolean enabled) {
            prefs(context).edit().putBoolean("fingerprint.enabled", enabled).apply();
        }
    }

    public static class CredentialStore {

        /** A login is saved for the app and event. */
        public static boolean hasCredentials(Context context, String appId, String eventId) {
            return !StringUtils.isEmpty(ShareTrackerPrefs.getLogin(context, appId, eventId))
                    && !StringUtils.isEmpty(ShareTrackerPrefs.getPassHash(context, appId, eventId));
        }

        /** The fingerprint question was answered (whatever the answer), so it is not asked again. */
        public static boolean isFingerprintSetUp(Context context) {
            return prefs(context).getBoolean("fingerprint.promptshown", false);
        }
    }

    /** Saved logins per app and event, and the "user left for another app" flag. */
    public static class ShareTrackerPrefs {

        private static String key(String appId, String eventId, String name) {
            return "login." + appId + "." + eventId + "." + name;
        }

        public static void saveCredentials(Context context, String appId, String eventId, String login, String passHash) {
            prefs(context).edit().putString(key(appId, eventId, "login"), login)
                    .putString(key(appId, eventId, "hash"), passHash).apply();
        }

        public static String getLogin(Context context, String appId, String eventId) {
            return prefs(context).getString(key(appId, eventId, "login"), null);
        }

        public static String getPassHash(Context context, String appId, String eventId) {
            return prefs(context).getString(key(appId, eventId, "hash"), null);
        }

        /** The user opened a link, share sheet or other app and will come back. */
        public static void setLinkClicked(Context context, Boolean left) {
            prefs(context).edit().putBoolean("externallaunch", Boolean.TRUE.equals(left)).apply();
        }

        /** setLinkClicked(activity, TRUE) when there is an activity. */
        public static void markExternalLaunch(Activity activity) {
            if (activity != null)
                setLinkClicked(activity, Boolean.TRUE);
        }
    }
}
