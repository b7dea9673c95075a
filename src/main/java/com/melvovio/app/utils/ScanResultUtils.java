package com.melvovio.app.utils;

import com.google.zxing.Result;

/**
 * Reads a scanner result.
 */
public class ScanResultUtils {
    /** The decoded text, or null without a result. */
    public static String getText(Result result) {
        return result == null ? null : result.getText();
    }
}
