package localization;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;

import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import database.DataStore;

/**
 * Texts and theme colours of the app and of the current event, from the app/event data (table translations:
 * appid, eventid, name, value; a row without eventid holds the app's value, an event's row wins over it).
 * A missing text gives its key; a missing or unreadable colour gives the theme's default.
 */
public class Localizer {

    private static Context context;

    /** Texts of one app+event, filled by loadTheme/saveEventDetails; null when not loaded. */
    private static Map<String, String> cache;
    private static String cacheApp, cacheEvent;

    private static final Map<String, Integer> DEFAULT_COLORS = new HashMap<String, Integer>();

    static {
        DEFAULT_COLORS.put("navbarColor", Color.parseColor("#1F4E79"));
        DEFAULT_COLORS.put("navigationColor", Color.WHITE);
        DEFAULT_COLORS.put("actionImageOverlayColor", Color.WHITE);
        DEFAULT_COLORS.put("textcolor", Color.parseColor("#212121"));
        DEFAULT_COLORS.put("textcolorButtons", Color.WHITE);
        DEFAULT_COLORS.put("buttonBackgroundColor", Color.parseColor("#1F4E79"));
        DEFAULT_COLORS.put("tableviewHighlight", Color.parseColor("#D6E4F0"));
        DEFAULT_COLORS.put("premiumCellBgColor", Color.parseColor("#FFF4D6"));
        DEFAULT_COLORS.put("cellSeparator", Color.parseColor("#DDDDDD"));
        DEFAULT_COLORS.put("separatorTextColor", Color.parseColor("#616161"));
        DEFAULT_COLORS.put("seperatorBackgroundColor", Color.parseColor("#F0F0F0"));
        DEFAULT_COLORS.put("launcherBackgroundColor", Color.WHITE);
        DEFAULT_COLORS.put("launcherTextColor", Color.parseColor("#212121"));
    }

    public static void init(Application application) {
        context = application;
        EventSession.getInstance().attach(application);
    }

    /** Applies the selected locale (set by TCApplication.updateLanguage) to the app's resources. */
    @SuppressWarnings("deprecation")
    public static void applyLocale() {
        if (context == null)
            return;
        Configuration cfg = new Configuration(context.getResources().getConfiguration());
        cfg.setLocale(Locale.getDefault());
        context.getResources().updateConfiguration(cfg, context.getResources().getDisplayMetrics());
    }

    private static String currentEvent() {
        return EventSession.getInstance().getEventId();
    }

    private static String lookup(String key, String appId, String eventId) {
        if (key == null)
            return null;
        if (cache != null && same(cacheApp, appId) && same(cacheEvent, eventId))
            return cache.get(key);
        Cursor c = DataStore.getDatabase().rawQuery("SELECT value FROM translations WHERE name = ?"
                        + " AND (IFNULL(appid, '') = '' OR appid = ?) AND (IFNULL(eventid, '') = '' OR eventid = ?)"
                        + " ORDER BY IFNULL(eventid, '') = '' LIMIT 1",
                new String[]{key, appId == null ? "" : appId, eventId == null ? "" : eventId});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The value stored under key for the app and event, or null. */
    static String lookupValue(String key, String appId, String eventId) {
        return lookup(key, appId, eventId);
    }

    // ---- texts

    public static String getString(String key) {
        String value = lookup(key, Logger.appId, currentEvent());
        return value == null ? key : value;
    }

    public static String getString(String key, String fallback) {
        String value = lookup(key, Logger.appId, currentEvent());
        return value == null ? fallback : value;
    }

    // ---- colours

    /** The colour stored under key ("#RRGGBB" or "#AARRGGBB"), else the default for key. */
    public static int getColor(String key) {
        String value = lookup(key, Logger.appId, currentEvent());
        if (value != null) {
            try {
                return Color.parseColor(value.trim());
            } catch (IllegalArgumentException ignored) {
            }
        }
        Integer def = DEFAULT_COLORS.get(key);
        return def != null ? def : Color.BLACK;
    }

    // ---- app, event and session

    /** The container switched app and event: texts come from that pair from now on. */
    public static void setAppEvent(String appId, String eventId) {
        Logger.appId = appId;
        cache = null;
    }

    /** Loads the texts and colours of the app and event at once. */
    public static void loadTheme(String appId, String eventId) {
        Map<String, String> values = new HashMap<String, String>();
        Cursor c = DataStore.getDatabase().rawQuery("SELECT name, value FROM translations"
                        + " WHERE (IFNULL(appid, '') = '' OR appid = ?) AND (IFNULL(eventid, '') = '' OR eventid = ?)"
                        + " ORDER BY IFNULL(eventid, '') = '' DESC",
                new String[]{appId == null ? "" : appId, eventId == null ? "" : eventId});
        try {
            // App rows come first, so the event's rows overwrite them.
            while (c.moveToNext())
                values.put(c.getString(0), c.getString(1));
        } finally {
            c.close();
        }
        cache = values;
        cacheApp = appId;
        cacheEvent = eventId;
    }

    /** Stores the event as the session's event in the preferences named prefs. */
    public static void saveEventId(String prefs, String eventId) {
        if (context != null)
            context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("eventid", eventId).apply();
    }

    /** Takes in the event's texts and colours after its data was loaded. */
    public static void saveEventDetails(String prefs, String eventId) {
        loadTheme(Logger.appId, eventId);
    }

    /** Forgets the stored session (preferences named prefs). */
    public static void clearSession(String prefs) {
        if (context != null)
            context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /** Drops the loaded texts so the next lookups read the new data. */
    public static void clearCache(String prefs) {
        cache = null;
    }
}
