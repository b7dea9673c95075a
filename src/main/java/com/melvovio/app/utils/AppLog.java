package com.melvovio.app.utils;

public class AppLog {

    public static void e(String tag, String msg) {
        Logger.Log.error(tag, msg);
    }
}
