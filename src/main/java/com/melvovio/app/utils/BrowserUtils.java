package com.melvovio.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/** Opens links, documents, mail and phone numbers in the apps the device has for them. */
public class BrowserUtils {

    private static void start(Context context, Intent intent) {
        if (context == null)
            return;
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("BrowserUtils", "no app for " + intent.getData());
        }
    }

    /** A web address; one without a scheme is taken as http. */
    private static Uri webUri(String url) {
        url = url.trim();
        return Uri.parse(url.contains("://") || url.startsWith("mailto:") || url.startsWith("tel:") ? url : "http://" + url);
    }

    public static void sendMail(Context context, String address) {
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address.trim())));
    }

    public static void dial(Context context, String number) {
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.trim())));
    }

    /** Calls the number when the app may place calls, else opens the dialer with it. */
    public static void callPhone(Context context, String number, Fragment fragment) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
            start(context, new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number.trim())));
        else
            dial(context, number);
    }

    public static void openDocument(Context context, String uri) {
        start(context, new Intent(Intent.ACTION_VIEW, webUri(uri)));
    }

    public static void openUrl(Fragment fragment, String url, String title) {
        if (!StringUtils.isEmpty(url))
            start(fragment.getActivity(), new Intent(Intent.ACTION_VIEW, webUri(url)));
    }

    /** A link tapped in a text. */
    public static void openLink(Activity activity, String text) {
        if (!StringUtils.isEmpty(text))
            start(activity, new Intent(Intent.ACTION_VIEW, webUri(text)));
    }
}
