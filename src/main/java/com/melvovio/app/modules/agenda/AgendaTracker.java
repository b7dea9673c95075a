package com.melvovio.app.modules.agenda;

import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtils;

import org.json.JSONArray;

import database.DataStore;
import session.SessionManager;

/**
 * Keeps the signed-in attendee's agenda (table myagenda) in step with the server: track() fetches it,
 * change() adds or removes a session there and here.
 */
public class AgendaTracker {
    public static final String CHECK_IN = "checkin";
    public static final String CHAT = "chat";
    public static final String SPEAKER_DETAIL = "speakerdetail";

    private final Context context;

    public AgendaTracker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static String getRegistrantId() {
        return SessionManager.getRegistrantId(EventSession.appContext());
    }

    /** Fetches the attendee's agenda for the current event; nothing to fetch when signed out. */
    public void track(Context context) {
        send("list", null, null);
    }

    /** Adds (add = true) or removes a session from the attendee's agenda; done runs once it is stored. */
    public void change(String sessionId, boolean add, Runnable done) {
        send(add ? "add" : "remove", sessionId, done);
    }

    private void send(String action, String sessionId, final Runnable done) {
        final String registrantId = getRegistrantId();
        if (StringUtils.isEmpty(registrantId)) {
            return;
        }
        RequestBuilder request = new RequestBuilder(context, "myagenda")
                .addParam("eventid", EventSession.getInstance().getEventId())
                .addParam("registrantid", registrantId)
                .addParam("action", action)
                .usePost();
        if (sessionId != null) {
            request.addParam("sessionid", sessionId);
        }
        request.setCallback(new RequestBuilder.ResponseCallback() {
            @Override
            protected void onSuccess(JSONArray rows) {
                store(registrantId, rows);
                if (done != null) {
                    done.run();
                }
            }
        }).execute();
    }

    /** Replaces the attendee's stored agenda rows with the server's. */
    static void store(String registrantId, JSONArray rows) {
        DataStore.getDatabase().delete("myagenda", "registrantid = ?", new String[]{registrantId});
        for (int i = 0; i < rows.length(); i++) {
            ContentValues values = new ContentValues();
            values.put("sessionid", rows.optJSONObject(i).optString("sessionid"));
            values.put("registrantid", registrantId);
            DataStore.insert("myagenda", values);
        }
    }
}
