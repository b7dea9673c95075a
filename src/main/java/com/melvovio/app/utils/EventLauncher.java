package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import database.DataStore;

/**
 * Opens an event's home: the launcher list (LauncherListLeft) of the event's launchers.
 */
public class EventLauncher {

    static final String LAUNCHER = "com.melvovio.app.modules.launcher.LauncherListLeft";
    static final String LOGIN = "com.melvovio.app.modules.launcher.Login";

    /** The home of the event; every launcherview shows the launcher list. */
    public static Intent createLauncherIntent(Context context, String launcherview, String eventId) {
        Intent intent = new Intent();
        intent.setClassName(context, LAUNCHER);
        intent.putExtra("eventid", eventId);
        intent.putExtra("launcherview", launcherview);
        return intent;
    }

    /** App start with app data present: login decides which event opens. */
    public static void launch(Activity activity, Intent intent) {
        Intent next = new Intent();
        next.setClassName(activity, LOGIN);
        if (intent != null && intent.getExtras() != null) {
            next.putExtras(intent.getExtras());
        }
        activity.startActivity(next);
        activity.finish();
    }

    /**
     * Opens the module the activity's intent links to ("linktomodule" = "/launcherId:{id}") when it
     * belongs to the event; false when there is no such link, so the caller opens the event itself.
     */
    public static boolean launchEvent(Activity activity, String eventId) {
        String link = activity.getIntent().getStringExtra("linktomodule");
        if (link == null || !link.startsWith("/launcherId:")) {
            return false;
        }
        String launcherId = link.substring("/launcherId:".length());
        FeedItem launcher = DataStore.findItem("launchers", "id", launcherId);
        if (!eventId.equals(launcher.get("eventid")) || !LauncherUtils.canOpen(launcher)) {
            return false;
        }
        LauncherUtils.openLauncher(activity, launcherId);
        return true;
    }

    /** Opens the home of the current event (or the first event). */
    public static void openHome(Activity activity, Intent intent) {
        String eventId = EventSession.getInstance().getEventId();
        if (StringUtils.isEmpty(eventId)) {
            eventId = DataStore.getFirst("events").get("id");
        }
        FeedItem event = DataStore.findItem("events", "id", eventId);
        Intent home = createLauncherIntent(activity, event.getOrDefault("launcherview", ""), eventId);
        home.putExtra("title", event.get("name"));
        activity.startActivity(home);
        activity.finish();
    }

    /** Opens the event's home from a clicked notification, handing on its extras and conversation. */
    public static void launchFromNotification(Activity activity, Intent intent, String eventId, String conversationId) {
        FeedItem event = DataStore.findItem("events", "id", eventId);
        Intent home = createLauncherIntent(activity, event.getOrDefault("launcherview", ""), eventId);
        if (intent != null && intent.getExtras() != null) {
            home.putExtras(intent.getExtras());
        }
        home.putExtra("conversationId", conversationId);
        activity.startActivity(home);
    }
}
