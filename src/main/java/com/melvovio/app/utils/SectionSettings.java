package com.melvovio.app.utils;

import java.util.HashMap;
import java.util.Map;

/** Which launcher of an event shows the items of a detail type (session, speaker, sponsor ...). */
public class SectionSettings {

    /** Detail (parent) types to the module names of FeatureFlags.moduleTypes. */
    private static final Map<String, String> MODULES = new HashMap<>();

    static {
        MODULES.put("session", "sessions");
        MODULES.put("speaker", "speakers");
        MODULES.put("sponsor", "sponsors");
        MODULES.put("exhibitor", "exhibitors");
        MODULES.put("newsitem", "news");
        MODULES.put("catalog", "catalog");
        MODULES.put("place", "places");
        MODULES.put("attendees", "attendees");
    }

    /** The id of the event's launcher for the type's module, "" if none. */
    public static String getLauncherId(String type, String eventId) {
        String moduleTypeId = FeatureFlags.moduleTypes.get(MODULES.get(type));
        return moduleTypeId == null ? "" : FeatureFlags.resolveLauncherId(moduleTypeId, eventId);
    }
}
