package account;

import android.content.Context;

import session.SessionManager;

/** The signed-in user's id as text ("" when nobody is signed in). */
public class UserSession {

    public static String getUserId(Context context) {
        long id = SessionManager.getUserId(context);
        return id == 0 ? "" : String.valueOf(id);
    }
}
