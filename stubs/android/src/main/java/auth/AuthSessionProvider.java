package auth;

import authdata.AuthSession;

/** Stand-in for the sign-in service (not available here): every app has a session that is not valid. */
public class AuthSessionProvider {

    public static AuthSession getSession(String appKey) {
        return new AuthSession();
    }
}
