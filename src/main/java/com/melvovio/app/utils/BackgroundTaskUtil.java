package com.melvovio.app.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Runs a named task: onStart on the caller's thread, doInBackground on a worker thread, then onResult
 * and onComplete on the main thread.
 */
public class BackgroundTaskUtil {

    public interface TaskCallback {
        Context getContext();

        void onStart(String name);

        Object doInBackground(String name, Object data);

        void onResult(String name, Object data);

        void onComplete(String name, Object data);
    }

    /** data goes to doInBackground; its answer goes to onResult, and onComplete gets data back. */
    public static void execute(Context context, final TaskCallback callback, final String name, final Object data) {
        final Handler main = new Handler(Looper.getMainLooper());
        callback.onStart(name);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Object result = null;
            try {
                result = callback.doInBackground(name, data);
            } catch (RuntimeException e) {
                Log.e("BackgroundTaskUtil", name + " failed: " + e);
            }
            final Object answer = result;
            main.post(() -> {
                callback.onResult(name, answer);
                callback.onComplete(name, data);
            });
        });
    }
}
