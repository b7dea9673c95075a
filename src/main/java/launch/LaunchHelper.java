package launch;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;

import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.EventLauncher;

/** Opens the app's main screen (the event's home) once the login data is loaded. */
public class LaunchHelper {

    /**
     * Opens the home unless Login started the screen for a result: then Login opens what comes next.
     */
    public static void openMain(Context context) {
        if (context instanceof Activity && !startedByLogin((Activity) context)) {
            Activity activity = (Activity) context;
            EventLauncher.openHome(activity, activity.getIntent());
        }
    }

    private static boolean startedByLogin(Activity activity) {
        ComponentName caller = activity.getCallingActivity();
        try {
            return caller != null && Login.class.isAssignableFrom(Class.forName(caller.getClassName()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
