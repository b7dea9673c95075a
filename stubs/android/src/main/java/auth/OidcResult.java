package auth;

import android.app.Activity;
import android.content.Intent;

/** Stand-in for the sign-in service's result screen answer (not available here): holds nothing. */
public class OidcResult {

    public interface Listener {
        void onOidcCancelled();

        void onSplashPickerCleared();
    }

    public OidcResult(Intent data, Activity activity, Listener listener) {
    }

    public void dispose() {
    }
}
