package com.melvovio.app.utils;

import android.app.Activity;

public class ThreadUtils {

    /** Waits ms milliseconds on the calling thread. */
    public static void pause(Activity activity, long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
