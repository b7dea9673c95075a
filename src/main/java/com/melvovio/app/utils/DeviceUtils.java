package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.provider.Settings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Ids of this device, the language the app uses, and whether the device is a tablet. */
public class DeviceUtils {

    private static final String PREFS = "device";

    /** Locales the app's texts exist in: code to name. */
    public static final Map<String, String> supportedLocales;

    static {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("en", "English");
        m.put("nl", "Nederlands");
        m.put("fr", "Français");
        m.put("de", "Deutsch");
        m.put("es", "Español");
        m.put("it", "Italiano");
        m.put("pt", "Português");
        m.put("ja", "日本語");
        m.put("zh-CN", "中文");
        supportedLocales = Collections.unmodifiableMap(m);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A random id made on first use and kept from then on. */
    public static synchronized String getUuid(Context context) {
        String uuid = prefs(context).getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs(context).edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /** The device's id (ANDROID_ID), else the app's own uuid. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return StringUtils.isEmpty(id) ? getUuid(context) : id;
    }

    /** The language chosen in the app, else the device's language when the app has texts in it, else English. */
    public static String getLanguage(Context context, String eventId) {
        String stored = getStoredValue(context, null, "language");
        if (!StringUtils.isEmpty(stored))
            return stored;
        String device = Locale.getDefault().getLanguage();
        return supportedLocales.containsKey(device) ? device : "en";
    }

    /** The value stored under key for the event (as key_eventId) where one is, else under key; null when none is. */
    public static String getStoredValue(Context context, String eventId, String key) {
        String own = eventId == null ? null : prefs(context).getString(key + "_" + eventId, null);
        return own != null ? own : prefs(context).getString(key, null);
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
