package com.melvovio.app.utils;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import database.DataStore;

/**
 * Caches server objects as rows of a local table, one row an object, each key a column.
 */
public class JsonCacheStore {
    private static final String ROW_ID = "cache_rowid";

    /**
     * A stored row whose set columns all hold the object's values is refreshed with the object;
     * any other object becomes a new row.
     */
    public static void put(String table, JSONArray objects) {
        List<FeedItem> cached = DataStore.queryList("SELECT rowid AS " + ROW_ID + ", * FROM " + table);
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.optJSONObject(i);
            if (object == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, object.isNull(key) ? null : object.optString(key));
            }
            FeedItem row = findContained(cached, object);
            if (row == null) {
                DataStore.insert(table, values);
            } else {
                DataStore.update(table, values, "rowid = ?", new String[]{row.get(ROW_ID)});
            }
        }
    }

    private static FeedItem findContained(List<FeedItem> cached, JSONObject object) {
        for (FeedItem row : cached) {
            boolean contained = true;
            for (Map.Entry<String, String> column : row.data.entrySet()) {
                if (column.getValue() != null && !ROW_ID.equals(column.getKey())
                        && !column.getValue().equals(object.optString(column.getKey(), null))) {
                    contained = false;
                    break;
                }
            }
            if (contained) {
                return row;
            }
        }
        return null;
    }
}
