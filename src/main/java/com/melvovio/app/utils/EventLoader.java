package com.melvovio.app.utils;

import android.content.ContentValues;
import android.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import database.DataStore;

/**
 * Loads the events of the user holding a token from the global service ("events").
 */
public class EventLoader {

    /**
     * Blocks until the answer is in (the call itself runs on a worker thread). Each event comes
     * with id, appid, name, datefrom, dateto, eventlogo (when it has one) and venue; storeVenues
     * writes each venue into the local venues table. A failed call gives an empty list.
     */
    public static List<FeedItem> getEvents(String token, boolean storeVenues) {
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("token", token));
        final String[] body = new String[1];
        Thread call = new Thread(() -> body[0] = HttpPoster.post(ApiUrls.getGlobalServiceUrl("events"), params, null));
        call.start();
        try {
            call.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        List<FeedItem> events = new ArrayList<>();
        JSONArray array;
        try {
            array = new JSONArray(body[0] == null ? "[]" : body[0]);
        } catch (Exception e) {
            Log.d("EventLoader", "Events answer not readable: " + e.getMessage());
            return events;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            FeedItem event = new FeedItem();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                event.put(key, object.optString(key));
            }
            if (storeVenues && event.has("venue")) {
                storeVenue(event.get("id"), event.get("venue"));
            }
            events.add(event);
        }
        return events;
    }

    private static void storeVenue(String eventId, String name) {
        ContentValues values = new ContentValues();
        values.put("eventid", eventId);
        values.put("name", name);
        if (DataStore.count("venues", "eventid", eventId) > 0) {
            DataStore.update("venues", values, "eventid = ?", new String[]{eventId});
        } else {
            DataStore.insert("venues", values);
        }
    }
}
