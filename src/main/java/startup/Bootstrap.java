package startup;

import android.app.Application;
import android.util.Log;

import io.reactivex.plugins.RxJavaPlugins;

/**
 * First step of the app's start, before anything else runs: Rx errors that no subscriber can take
 * any more (a screen that was closed) are logged instead of ending the app.
 */
public class Bootstrap {

    public static void init(Application application) {
        RxJavaPlugins.setErrorHandler(e -> Log.w("Bootstrap", "Undelivered Rx error", e));
    }
}
