package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import session.SessionManager;

/**
 * Start-up load of the container: loads the app (getApp: its record and texts, the container screens' among them;
 * events loaded before stay), then asks the server (checkUpdate) whether a newer app version exists, keeps the
 * answer for UpdateChecker and sends the "appUpdate" broadcast.
 */
public class AppInitTask {
    private final Context context;

    public AppInitTask(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void execute() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                new ApiClient(context).login(RequestBuilder.buildUrl("getApp", SessionManager.getUpdateParams(context, null), true), false);
            } catch (Exception e) {
                Log.e("AppInitTask", "app load failed: " + e.getMessage());
            }
            new Handler(Looper.getMainLooper()).post(this::checkUpdate);
        });
    }

    private void checkUpdate() {
        new RequestBuilder(context, "checkUpdate")
                .addParam("appid", Logger.appId)
                .addParam("bundleid", context.getPackageName())
                .addParam("versioncode", String.valueOf(UpdateChecker.versionCode(context)))
                .addParam("os", "android")
                .setCallback(new RequestBuilder.ResponseCallback() {
                    @Override
                    protected void onSuccess(JSONObject object) {
                        UpdateChecker.setUpdateAvailable(context, "1".equals(object.optString("updateavailable")));
                        context.sendBroadcast(new Intent("appUpdate").setPackage(context.getPackageName()));
                    }
                }).execute();
    }
}
