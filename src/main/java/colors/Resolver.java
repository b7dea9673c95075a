package colors;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Reads colours from resources. */
public class Resolver {

    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }
}
