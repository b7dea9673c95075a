package com.melvovio.app.utils;

import android.content.Context;

/** Key parts, the initial of a name, and dp to pixels. */
public class AuthKeyGenerator {

    /** PubNub auth key of the device: the device id as given (no key scheme is held here). */
    public static String generate(String deviceId) {
        return deviceId;
    }

    /** Hidden key part of an environment: not rebuilt, an empty value. */
    public static String forEnvironment(String environment) {
        return "";
    }

    /** First letter of the name, upper case; "" for an empty name. */
    public static String getInitials(String name) {
        return StringUtils.initial(name);
    }

    public static String getInitial(String name) {
        return getInitials(name);
    }

    public static String initialOf(String name) {
        return getInitials(name);
    }

    public static String normalize(String name) {
        return getInitials(name);
    }

    public static String normalizeName(String name) {
        return getInitials(name);
    }

    /** A name for display: trimmed, inner white space as single spaces. */
    public static String normalizeText(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }

    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(int dp, Context context) {
        return dpToPx((float) dp, context);
    }
}
