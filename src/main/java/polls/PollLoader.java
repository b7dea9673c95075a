/*
 * load reads the current event id on the calling thread. A new background thread then fetches that
 * event's polls as a JSON array and replaces the event's votingpolls rows in one transaction. Only
 * when the fetch returned an array is refreshPolls posted to the main looper. A failed request, a
 * status other than 200, or a body that is not a JSON array yields null, so the stored rows stay
 * as they were and the listener is not called.
 */
package polls;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.utils.ApiUrls;
import com.melvovio.app.utils.EventSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import database.DataStore;

/**
 * Fetches the event's polls into the votingpolls table, then tells the listener on the main thread.
 */
public class PollLoader {
    /**
     * Each column is copied from the poll's JSON field of the same name; a missing field is stored
     * as "" by optString.
     */
    private static final String[] COLUMNS = {"id", "eventid", "name", "isactive", "showinactivityfeed", "starttime", "endtime"};
    private final PollListener listener;

    public PollLoader(PollListener listener) {
        this.listener = listener;
    }

    public void load() {
        final String eventId = EventSession.getInstance().getEventId();
        new Thread(() -> {
            if (store(eventId, fetch(eventId))) {
                // Posting to the main looper lets refreshPolls touch views; it runs after the
                // transaction has ended.
                new Handler(Looper.getMainLooper()).post(listener::refreshPolls);
            }
        }).start();
    }

    private static JSONArray fetch(String eventId) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ApiUrls.getApiUrl("activityfeed/polls") + "?eventid="
                    + URLEncoder.encode(eventId, "UTF-8")).openConnection();
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The "\\A" delimiter makes the scanner return the whole body as one token. An
                // empty body has no token and is read as "[]", which stores zero polls but still
                // clears the event's rows.
                return new JSONArray(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "[]");
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Replaces the event's rows by the fetched polls; false when nothing was fetched. */
    private static boolean store(String eventId, JSONArray polls) {
        if (polls == null) {
            return false;
        }
        SQLiteDatabase db = DataStore.getDatabase();
        db.beginTransaction();
        try {
            // The delete and the inserts commit together, so readers see either the old set of
            // polls or the new one, never a mix.
            db.delete("votingpolls", "eventid = ?", new String[]{eventId});
            for (int i = 0; i < polls.length(); i++) {
                JSONObject poll = polls.optJSONObject(i);
                ContentValues values = new ContentValues();
                for (String column : COLUMNS) {
                    values.put(column, poll.optString(column));
                }
                // The requested event id overrides any eventid in the poll itself, so the delete
                // above matches these rows on the next load.
                values.put("eventid", eventId);
                db.insert("votingpolls", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }
}
