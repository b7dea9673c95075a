package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * The app's update state: whether the server knows a newer version (set by AppInitTask), and the one-time reset of
 * the stored data after the installed version changed.
 */
public class UpdateChecker {
    private static final String PREFS = "updatechecker";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The installed version code (0 when unknown). */
    @SuppressWarnings("deprecation")
    static long versionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** True until markReset was called for the installed version. */
    public static boolean needsReset(Context context) {
        return prefs(context).getLong("resetversion", -1) != versionCode(context);
    }

    public static void markReset(Context context) {
        prefs(context).edit().putLong("resetversion", versionCode(context)).apply();
    }

    public static boolean isUpdateAvailable(Context context) {
        return prefs(context).getBoolean("updateavailable", false);
    }

    static void setUpdateAvailable(Context context, boolean available) {
        prefs(context).edit().putBoolean("updateavailable", available).apply();
    }
}
