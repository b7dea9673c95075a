package com.melvovio.app.utils.network;

public class AsyncInputOperations {

    /** Hidden key part: not decoded, the value is handed back as given. */
    public static String transform(String value) {
        return value;
    }
}
