package com.melvovio.app.utils;

public class RandomStrings {

    /** Hidden key part: not rebuilt, an empty value. */
    public static String generate(int length) {
        return "";
    }
}
