package com.melvovio.app.utils;

import android.text.format.DateUtils;

public class TimeUtils {

    /** The current time in seconds since 1970, as sent with signed calls and hashed with them. */
    public static String getTimestamp() {
        return Long.toString(System.currentTimeMillis() / 1000L);
    }

    /** How long ago the moment (ms) was, e.g. "5 minutes ago". */
    public static String getTimeAgo(long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
