/*
 * Converts dp to rounded pixels: 10 dp at density 1.5 gives 15.
 */
package com.melvovio.app.utils;

import android.content.Context;

public class Utils {

    public static int toPixels(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
