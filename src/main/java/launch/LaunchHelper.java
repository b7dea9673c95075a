package launch;

import android.app.Activity;
import android.content.Context;

import com.melvovio.app.utils.EventLauncher;

/** Opens the app's main screen (the event's home) once the login data is loaded. */
public class LaunchHelper {

    /**
     * Opens the home unless the screen was started for a result: then its caller (Login) opens what comes next.
     */
    public static void openMain(Context context) {
        if (context instanceof Activity && ((Activity) context).getCallingActivity() == null) {
            Activity activity = (Activity) context;
            EventLauncher.openHome(activity, activity.getIntent());
        }
    }
}
