package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import database.DataStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the module of a row of the launchers table. Each row names a module type
 * (moduletypeid); the module's screen is a fragment shown through ActivityNavigator, or, for the
 * gallery, an activity. A module type whose screen is in no file opens nothing.
 */
public class LauncherUtils {

    public static final String TYPE_QA = "102";
    public static final String TYPE_ACTIVITY_FEED = "103";
    public static final String TYPE_LEADERBOARD = "104";
    public static final String TYPE_AGENDA = "107";
    public static final String TYPE_GALLERY = "110";

    static final String GALLERY = "com.melvovio.app.modules.Gallery";
    static final Map<String, String> SCREENS = new HashMap<>();

    static {
        SCREENS.put(TYPE_QA, "com.melvovio.app.modules.askaquestion.QuestionPagerFragment");
        SCREENS.put(TYPE_ACTIVITY_FEED, ActivityNavigator.ACTIVITY_FEED);
        SCREENS.put(TYPE_LEADERBOARD, "app.leaderboard.LeaderboardFragment");
        SCREENS.put(TYPE_AGENDA, "com.melvovio.app.modules.agenda.AgendaFragment");
    }

    /** A launcher is hidden when its "hidden" column is "1". */
    public static boolean isHidden(FeedItem launcher) {
        return "1".equals(launcher.getOrDefault("hidden", "0"));
    }

    /** True when the launcher's module has a screen in the app. */
    public static boolean canOpen(FeedItem launcher) {
        String type = launcher.getOrDefault("moduletypeid", "");
        if (TYPE_GALLERY.equals(type)) {
            return classExists(GALLERY);
        }
        return ActivityNavigator.canOpen(SCREENS.get(type));
    }

    static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** The module's arguments: launcher id, event id, module type and title of the row. */
    static Intent moduleIntent(FeedItem launcher) {
        Intent intent = new Intent();
        intent.putExtra("launcherid", launcher.get("id"));
        intent.putExtra("eventid", launcher.getOrDefault("eventid", EventSession.getInstance().getEventId()));
        intent.putExtra("moduletypeid", launcher.get("moduletypeid"));
        intent.putExtra("title", launcher.get("title"));
        return intent;
    }

    /** An intent that opens the launcher's module on its own screen, or null when it has none. */
    public static Intent createIntent(Context context, String launcherId) {
        FeedItem launcher = DataStore.findItem("launchers", "id", launcherId);
        if (!launcher.has("id") || !canOpen(launcher)) {
            return null;
        }
        Intent intent = moduleIntent(launcher);
        String type = launcher.getOrDefault("moduletypeid", "");
        if (TYPE_GALLERY.equals(type)) {
            intent.putExtra("urls", launcher.get("url"));
            intent.putExtra("moduleTypeId", type);
            intent.setClassName(context, GALLERY);
        } else {
            intent.putExtra("clazz", SCREENS.get(type));
            intent.setClassName(context, ActivityNavigator.BASE_ACTIVITY);
        }
        return intent;
    }

    /** Opens the launcher's module; a module without a screen opens nothing. */
    public static void openItem(Activity activity, String launcherId, ActivityNavigator.ActivityType type, boolean forResult) {
        FeedItem launcher = DataStore.findItem("launchers", "id", launcherId);
        if (!launcher.has("id") || !canOpen(launcher)) {
            Log.d("LauncherUtils", "no screen for launcher " + launcherId);
            return;
        }
        String moduleType = launcher.getOrDefault("moduletypeid", "");
        if (TYPE_GALLERY.equals(moduleType)) {
            activity.startActivity(createIntent(activity, launcherId));
            return;
        }
        ActivityNavigator.openScreen(activity, moduleIntent(launcher), SCREENS.get(moduleType), launcher.get("title"), type, forResult);
    }

    public static void openLauncher(Activity activity, String launcherId) {
        openItem(activity, launcherId, ActivityNavigator.ActivityType.Activity, false);
    }
}
