package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Start-up check of the container: asks the server (checkUpdate) whether a newer app version exists, keeps the
 * answer for UpdateChecker and sends the "appUpdate" broadcast.
 */
public class AppInitTask {
    private final Context context;

    public AppInitTask(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void execute() {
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
