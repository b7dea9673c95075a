/*
 * Formats a date with a SimpleDateFormat pattern in the default locale; null gives an empty
 * string.
 */
package com.melvovio.app.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    public static String format(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
