package com.melvovio.app.utils;

public class TimestampUtils {

    public static String currentTimestamp() {
        return TimeUtils.getTimestamp();
    }
}
