package authdata;

/** Stand-in for the sign-in service's session (the service can't be had): there is never a valid session. */
public class AuthSession {

    public boolean isValid() {
        return false;
    }
}
