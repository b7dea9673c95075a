package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import database.DataStore;
import localization.Localizer;
import session.SessionManager;

/**
 * Loads the app (getApp) and an event (getEvent) from the server into the local store. Blocking: call it off the
 * main thread. Each top-level array of an answer is a table stored under its name (columns the table lacks are
 * left out); "result" is the ApiResult's name and "message" the server's text for it.
 */
public class ApiClient {

    public enum ApiResult { Continue, LoginText, ACTIVATION, ACTIVATION_WITH_PASSWORD_RECOVERY, PASSWORD_RECOVERY }

    /** Tables of getApp that are replaced as a whole. */
    private static final String[] APP_TABLES = {"app", "notaccessibleevents", "languages"};

    private static volatile String lastMessage = "";
    private static final Map<String, Set<String>> columns = new HashMap<>();

    private final Context context;

    public ApiClient(Context context) {
        this.context = context;
        DataStore.setup(context);
    }

    /**
     * getApp: stores the app, its events (kept rows keep their event data), notaccessibleevents, languages and the
     * app's texts. replaceEvents drops stored events the answer no longer lists.
     */
    public ApiResult login(String url, boolean replaceEvents) throws IOException, JSONException {
        JSONObject answer = fetch(url);
        SQLiteDatabase db = DataStore.getDatabase();
        db.beginTransaction();
        try {
            for (String table : APP_TABLES) {
                if (answer.has(table)) {
                    db.delete(table, null, null);
                    insertAll(db, table, answer.getJSONArray(table));
                }
            }
            if (answer.has("translations")) {
                db.delete("translations", "IFNULL(eventid, '') = ''", null);
                insertAll(db, "translations", answer.getJSONArray("translations"));
            }
            JSONArray events = answer.optJSONArray("events");
            if (events != null) {
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    ids.add(event.optString("id"));
                    ContentValues values = values("events", event);
                    if (db.update("events", values, "id = ?", new String[]{event.optString("id")}) == 0) {
                        db.insert("events", null, values);
                    }
                }
                if (replaceEvents) {
                    StringBuilder marks = new StringBuilder();
                    for (int i = 0; i < ids.size(); i++) {
                        marks.append(i == 0 ? "?" : ",?");
                    }
                    db.delete("events", ids.isEmpty() ? null : "IFNULL(id, '') NOT IN (" + marks + ")",
                            ids.isEmpty() ? null : ids.toArray(new String[0]));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Localizer.clearCache(Logger.sessionPrefs);
        JSONArray app = answer.optJSONArray("app");
        if (app != null && app.length() > 0) {
            SessionManager.saveAppSettings(context, app.getJSONObject(0));
        }
        return result(answer);
    }

    public ApiResult loadEvent(String url, String eventId) throws IOException, JSONException {
        return loadEventAndClear(url, eventId, false);
    }

    /**
     * getEvent: replaces the event's rows in each table of the answer (deleteAll: every row of those tables).
     * An answer marked "unchanged" (the event's timestamp was sent back unchanged) keeps the stored data.
     */
    public ApiResult loadEventAndClear(String url, String eventId, boolean deleteAll) throws IOException, JSONException {
        JSONObject answer = fetch(url);
        if (answer.optBoolean("unchanged")) {
            return result(answer);
        }
        SQLiteDatabase db = DataStore.getDatabase();
        db.beginTransaction();
        try {
            for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
                String table = keys.next();
                JSONArray rows = answer.optJSONArray(table);
                if (rows == null || columns(table).isEmpty()) {
                    continue;
                }
                if (deleteAll) {
                    db.delete(table, null, null);
                } else if ("events".equals(table)) {
                    db.delete(table, "id = ?", new String[]{eventId});
                } else if (columns(table).contains("eventid")) {
                    db.delete(table, "eventid = ?", new String[]{eventId});
                } else if (columns(table).contains("id")) {
                    for (int i = 0; i < rows.length(); i++) {
                        db.delete(table, "id = ?", new String[]{rows.getJSONObject(i).optString("id")});
                    }
                } else {
                    db.delete(table, null, null);
                }
                insertAll(db, table, rows);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Localizer.clearCache(Logger.sessionPrefs);
        return result(answer);
    }

    /** The text shown for a result: "" for Continue, else the server's message of the last answer. */
    public static String getResultMessage(ApiResult result) {
        if (result == ApiResult.Continue) {
            return "";
        }
        return StringUtils.isEmpty(lastMessage)
                ? Localizer.getString("login_alert_message_incorrect_credentials") : lastMessage;
    }

    private static JSONObject fetch(String url) throws IOException, JSONException {
        return new JSONObject(HttpPoster.send("GET", url, null));
    }

    private static ApiResult result(JSONObject answer) {
        lastMessage = answer.optString("message", "");
        try {
            return ApiResult.valueOf(answer.optString("result"));
        } catch (IllegalArgumentException e) {
            return ApiResult.LoginText;
        }
    }

    private static void insertAll(SQLiteDatabase db, String table, JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            db.insert(table, null, values(table, rows.getJSONObject(i)));
        }
    }

    /** The object's fields that are columns of the table, as text. */
    private static ContentValues values(String table, JSONObject row) {
        ContentValues values = new ContentValues();
        Set<String> known = columns(table);
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (known.contains(key)) {
                values.put(key, row.isNull(key) ? null : String.valueOf(row.opt(key)));
            }
        }
        return values;
    }

    /** The columns of a local table (empty when there is no such table). */
    private static synchronized Set<String> columns(String table) {
        Set<String> names = columns.get(table);
        if (names == null) {
            names = new HashSet<>();
            Cursor c = DataStore.getDatabase().rawQuery("PRAGMA table_info(" + table + ")", null);
            try {
                while (c.moveToNext()) {
                    names.add(c.getString(c.getColumnIndexOrThrow("name")));
                }
            } finally {
                c.close();
            }
            columns.put(table, names);
        }
        return names;
    }
}
