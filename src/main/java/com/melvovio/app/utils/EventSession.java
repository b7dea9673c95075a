package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import database.DataStore;

/** The event the user is in; kept in the session preferences so it survives a restart. */
public class EventSession {

    private static final EventSession instance = new EventSession();

    private Context context;
    private String eventId;

    /** The application context, once any part of the app handed one in. */
    public static Context appContext() {
        return instance.context;
    }

    public static EventSession getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return context == null ? null : context.getSharedPreferences(Logger.sessionPrefs, Context.MODE_PRIVATE);
    }

    public String getEventId() {
        SharedPreferences prefs = prefs();
        return prefs != null ? prefs.getString("eventid", eventId) : eventId;
    }

    public void setEventId(Context ctx, String id) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        eventId = id;
        prefs().edit().putString("eventid", id).apply();
    }

    /** Sets the event and opens the local store (entry from a notification). */
    public void open(Context ctx, String id) {
        DataStore.setup(ctx);
        setEventId(ctx, id);
    }

    /** The current event, else the first stored event. */
    public String getDefaultEventId() {
        String id = getEventId();
        return StringUtils.isEmpty(id) ? DataStore.getFirst("events").get("id") : id;
    }

    /** Token of the signed-in user for this session ("" when none). */
    public String getUserToken() {
        SharedPreferences prefs = prefs();
        return prefs == null ? "" : prefs.getString("usertoken", "");
    }

    /** Reads the event again from the stored session. */
    public void refresh() {
        SharedPreferences prefs = prefs();
        if (prefs != null)
            eventId = prefs.getString("eventid", null);
    }

    /** Remembers the application so the stored session is read before any event was set in this run. */
    public void attach(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }
}
