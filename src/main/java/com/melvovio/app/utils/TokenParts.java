package com.melvovio.app.utils;

/** Hidden key parts: not rebuilt, empty values. */
public class TokenParts {
    public static String firstPrefix = "";
    public static String secondPrefix = "";
}
