package auth;

import android.app.Activity;

import authdata.AuthSession;

/**
 * Stand-in for the sign-in service's flow (not available here). The app starts it only with a valid session, which
 * the stand-in never has; if started, it reports that the service is unavailable.
 */
public class AuthFlow {

    public interface Listener {
        void onAuthError(String errorMessage);

        void onNoEventSelected();
    }

    private final Listener listener;

    public AuthFlow(Activity activity, AuthSession session, Listener listener) {
        this.listener = listener;
    }

    public void start(Activity activity) {
        listener.onAuthError("The sign-in service is not available.");
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
