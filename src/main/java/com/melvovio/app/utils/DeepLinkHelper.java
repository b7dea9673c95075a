package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;

import com.melvovio.app.loopdcontainer.LoopdSplashActivity;

/**
 * Opens an event named by a link or a notification.
 */
public class DeepLinkHelper {
    public static final String EXTRA_SHOW_SESSION = "showSession";

    /** Makes the event current and opens it through its splash; showSession goes along on the intent. */
    public static void openEvent(Activity activity, String eventId, boolean showSession) {
        EventSession.getInstance().setEventId(activity, eventId);
        Intent intent = new Intent(activity, LoopdSplashActivity.class);
        intent.putExtra("eventid", eventId);
        intent.putExtra(EXTRA_SHOW_SESSION, showSession);
        activity.startActivity(intent);
    }
}
