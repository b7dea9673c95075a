package com.melvovio.app.utils;

import android.database.Cursor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import database.DataStore;

/** Which modules an event has: a module is on when the event has a launcher of its module type. */
public class FeatureFlags {

    /** Module names to module type ids. */
    public static final Map<String, String> moduleTypes;

    static {
        Map<String, String> m = new HashMap<String, String>();
        m.put("questions", "102");
        m.put("activityfeed", "103");
        m.put("leaderboard", "104");
        m.put("sessions", "107");
        moduleTypes = Collections.unmodifiableMap(m);
    }

    /** Module type that, when an event has it, hides the settings page. */
    public static final String settingsDisabled = "settingsdisabled";

    /** Id of the event's launcher of the module type, "" if none. */
    public static String resolveLauncherId(String moduleTypeId, String eventId) {
        String id = DataStore.queryFirst("launchers", "moduletypeid = ? AND eventid = ?",
                new String[]{moduleTypeId, eventId == null ? "" : eventId}).get("id");
        return id == null ? "" : id;
    }

    public static boolean isEnabled(String moduleTypeId, String eventId) {
        Cursor c = DataStore.getDatabase().rawQuery("SELECT COUNT(*) FROM launchers WHERE moduletypeid = ? AND eventid = ?",
                new String[]{moduleTypeId, eventId == null ? "" : eventId});
        try {
            return c.moveToFirst() && c.getInt(0) > 0;
        } finally {
            c.close();
        }
    }

    /** The current event has the module type. */
    public static boolean hasModule(String moduleTypeId) {
        return isEnabled(moduleTypeId, EventSession.getInstance().getEventId());
    }
}
