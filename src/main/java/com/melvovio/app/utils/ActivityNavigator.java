package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvovio.app300000914.R;

/**
 * Opens a screen: a fragment named by its canonical class name, shown in BaseActivity (extra
 * "clazz" = the fragment class, the other extras become the fragment's arguments), or in the
 * content box of the calling activity.
 */
public class ActivityNavigator {

    public enum ActivityType {Activity, ActivityChild, ContextBox}

    public static class Target {
        public Intent intent;
    }

    public static class Destination extends Target {
        public String type;
        public String id;
        public Bundle extras;
    }

    static final String BASE_ACTIVITY = "com.melvovio.app.BaseActivity";

    public static final String PROFILE = "com.melvovio.app.modules.activityFeed1.ProfileImageFragment";
    public static final String POST_DETAIL = "com.melvovio.app.modules.activityFeed1.PostDetailFragment";
    public static final String ACTIVITY_FEED = "com.melvovio.app.modules.activityFeed1.ActivityFeedFragment";
    public static final String DEFAULT_CONTAINER = ACTIVITY_FEED;
    public static final String SELECT_TOPICS = "com.melvovio.app.modules.activityFeed1.SelectTopicFragment";
    public static final String ASK_QUESTION = "app.question.AddQuestionFragment";
    public static final String QUESTION_INFO = "com.melvovio.app.modules.askaquestion.QuestionInfoFragment";
    public static final String SCREEN_ATTENDEE = "com.melvovio.app.modules.attendees.AttendeeDetailFragment";
    public static final String POST_SCREEN = "com.melvovio.app.modules.activityFeed1.FeedComposerFragment";
    public static final String SCREEN_LIKED_BY = "com.melvovio.app.modules.activityFeed1.FeedLikedByFragment";
    // Screens in no file of the project: opening them does nothing.
    public static final String INFO = "info";
    public static final String HELP_TYPE = "help";
    public static final String settingsType = "settings";

    public static final int REQUEST_CODE_ASK = 601;
    public static final int REQUEST_CODE_INFO = 602;

    /** The fragment class named by screen, or null when no such fragment class exists. */
    static Class<?> fragmentClass(String screen) {
        if (screen == null) return null;
        try {
            Class<?> c = Class.forName(screen);
            return Fragment.class.isAssignableFrom(c) ? c : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static boolean canOpen(String screen) {
        return fragmentClass(screen) != null;
    }

    /**
     * The fragment named by the intent's "clazz" extra, with the intent's extras as arguments; the
     * intent's "title" becomes the activity title. An unknown class gives an empty fragment.
     */
    public static Fragment createFragment(Activity activity, Intent intent) {
        Fragment fragment;
        try {
            fragment = (Fragment) fragmentClass(intent.getStringExtra("clazz")).newInstance();
        } catch (Exception e) {
            fragment = new Fragment();
        }
        fragment.setArguments(intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle());
        String title = intent.getStringExtra("title");
        if (activity != null && title != null) {
            activity.setTitle(title);
        }
        return fragment;
    }

    public static void openScreen(Activity activity, Intent intent, String screen, String title, ActivityType type, boolean forResult) {
        navigate(activity, intent, screen, title, type, forResult, true);
    }

    /**
     * ActivityChild replaces the screen shown in the calling activity's content box, ContextBox adds
     * it there on the back stack; without a content box (and for Activity) BaseActivity is started,
     * for result with request code 0. animate false starts it without a transition.
     */
    public static void navigate(Activity activity, Intent intent, String screen, String title, ActivityType type, boolean forResult, boolean animate) {
        if (activity == null || !canOpen(screen)) {
            Log.d("ActivityNavigator", "no screen for " + screen);
            return;
        }
        intent.putExtra("clazz", screen);
        intent.putExtra("title", title);
        if (type != ActivityType.Activity && activity instanceof FragmentActivity
                && activity.findViewById(R.id.contentbox1) != null) {
            FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction()
                    .replace(R.id.contentbox1, createFragment(activity, intent));
            if (type == ActivityType.ContextBox) {
                transaction.addToBackStack(screen);
            }
            transaction.commit();
            return;
        }
        intent.setClassName(activity, BASE_ACTIVITY);
        if (forResult) {
            activity.startActivityForResult(intent, 0);
        } else {
            activity.startActivity(intent);
        }
        if (!animate) {
            activity.overridePendingTransition(0, 0);
        }
    }

    public static void openScreen(Activity activity, Intent intent, String screen, String title) {
        openScreen(activity, intent, screen, title, ActivityType.Activity, false);
    }

    /** Starts the screen in BaseActivity for result with the given request code. */
    public static void launch(Activity activity, Intent intent, String screen, String title, int requestCode) {
        if (activity == null || !canOpen(screen)) {
            Log.d("ActivityNavigator", "no screen for " + screen);
            return;
        }
        intent.putExtra("clazz", screen);
        intent.putExtra("title", title);
        intent.putExtra("requestCode", requestCode);
        intent.setClassName(activity, BASE_ACTIVITY);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The screen is the one the request code stands for: the ask screen or the info screen. */
    public static void startScreenForResult(Activity activity, Intent intent, int requestCode, String title) {
        launch(activity, intent, requestCode == REQUEST_CODE_ASK ? ASK_QUESTION : QUESTION_INFO, title, requestCode);
    }

    /** Opens a destination resolved by DeepLinkParser. */
    public static void open(FragmentActivity activity, String type, String id, Bundle extras) {
        Intent intent = DeepLinkParser.intentFor(activity, type, id);
        if (intent == null) return;
        if (extras != null) intent.putExtras(extras);
        activity.startActivity(intent);
    }

    /** Closes the fragment's screen: pops it when it is on the back stack, else finishes the activity. */
    public static void finishFragment(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) return;
        FragmentManager manager = activity.getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            activity.finish();
        }
    }
}
