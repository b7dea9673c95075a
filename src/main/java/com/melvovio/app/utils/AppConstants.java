package com.melvovio.app.utils;

public class AppConstants {
    /** Short code of the app, set at start-up. */
    public static String appCode;
}
