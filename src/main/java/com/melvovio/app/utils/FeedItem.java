package com.melvovio.app.utils;

import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a local table or of a server answer: column name to String value.
 */
public class FeedItem {

    public final Map<String, String> data = new HashMap<String, String>();

    public FeedItem() {
    }

    /** Reads the cursor's current row; a column name that comes twice (joins) keeps its first non-null value. */
    public FeedItem(Cursor cursor) {
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            if (data.get(name) == null)
                data.put(name, cursor.isNull(i) ? null : cursor.getString(i));
        }
    }

    public boolean has(String key) {
        return data.containsKey(key);
    }

    public String get(String key) {
        return data.get(key);
    }

    public String getString(String key) {
        return get(key);
    }

    /** The value, or def when the key is absent or null. */
    public String getOrDefault(String key, String def) {
        String value = data.get(key);
        return value == null ? def : value;
    }

    /** As getOrDefault; when emptyAllowed is false an empty value also gives def. */
    public String getOrDefault(String key, String def, boolean emptyAllowed) {
        String value = getOrDefault(key, def);
        return !emptyAllowed && value != null && value.isEmpty() ? def : value;
    }

    /** The value read as HTML; a missing value gives empty text. */
    public Spanned getSpanned(String key) {
        return getSpannedOr(key, "");
    }

    public Spanned getSpannedOr(String key, String def) {
        return Html.fromHtml(getOrDefault(key, def == null ? "" : def), Html.FROM_HTML_MODE_LEGACY);
    }

    public void put(String key, String value) {
        data.put(key, value);
    }

    /** Two items are the same when their ids are equal. */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof FeedItem))
            return false;
        String id = get("id");
        return id != null && id.equals(((FeedItem) o).get("id"));
    }

    @Override
    public int hashCode() {
        String id = get("id");
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
