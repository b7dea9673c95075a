package com.melvovio.app.utils;

import android.content.Context;

public class RandomStrings {

    /** Hidden key part: not rebuilt, an empty value. */
    public static String generate(int length) {
        return "";
    }

    /** Stores the event as the session's current event. */
    public static void storeEventId(Context context, String eventId) {
        EventSession.getInstance().setEventId(context, eventId);
    }
}
