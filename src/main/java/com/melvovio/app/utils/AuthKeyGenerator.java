package com.melvovio.app.utils;

/** Key parts. */
public class AuthKeyGenerator {

    /** PubNub auth key of the device: the device id as given (no key scheme is held here). */
    public static String generate(String deviceId) {
        return deviceId;
    }

    /** Hidden key part of an environment: not rebuilt, an empty value. */
    public static String forEnvironment(String environment) {
        return "";
    }
}
