package com.melvovio.app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

/** The signing certificates of the installed app, as the system reports them. */
public class PackageSignatures {

    /** The app's signatures, or null when they can't be read. */
    public static Signature[] get() {
        Context context = EventSession.appContext();
        if (context == null) {
            return null;
        }
        try {
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            }
            return pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
