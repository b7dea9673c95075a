package cleanup;

import android.content.Context;

import com.melvovio.app.utils.Logger;

/** Drops the login session (token, user and ids) so the next start asks to log in again. */
public class SessionCleaner {

    public static void clear(Context context) {
        context.getSharedPreferences(Logger.sessionPrefs, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
