package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The replacement server's data: in-memory tables (lists of JSON objects) seeded from seed.json's top-level keys. */
public class Store {
    private final Map<String, List<JSONObject>> tables = new HashMap<>();

    Store() {
        reset();
    }

    /** Drops every change and loads seed.json again. */
    public synchronized void reset() {
        tables.clear();
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile().toPath()), StandardCharsets.UTF_8));
            for (java.util.Iterator<String> keys = seed.keys(); keys.hasNext(); ) {
                String table = keys.next();
                JSONArray rows = seed.getJSONArray(table);
                List<JSONObject> list = rows(table);
                for (int i = 0; i < rows.length(); i++) {
                    list.add(rows.getJSONObject(i));
                }
            }
            // a module's own texts (key "<module>_translations") are served with the app's translations
            for (java.util.Iterator<String> keys = seed.keys(); keys.hasNext(); ) {
                String table = keys.next();
                if (table.endsWith("_translations")) {
                    rows("translations").addAll(rows(table));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("seed.json can't be read", e);
        }
    }

    static File seedFile() {
        String given = System.getProperty("server.seed");
        if (given != null) {
            return new File(given);
        }
        File fromProject = new File("stubs/server/seed.json");
        return fromProject.exists() ? fromProject : new File("seed.json");
    }

    /** The rows of a table, created empty when absent; callers synchronize on the store when they change it. */
    public synchronized List<JSONObject> rows(String table) {
        return tables.computeIfAbsent(table, t -> new ArrayList<>());
    }

    /** Rows whose column equals the value (compared as strings). */
    public synchronized List<JSONObject> where(String table, String column, Object value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows(table)) {
            if (String.valueOf(value).equals(row.optString(column, null))) {
                found.add(row);
            }
        }
        return found;
    }

    /** The first row whose column equals the value, or null. */
    public synchronized JSONObject find(String table, String column, Object value) {
        List<JSONObject> found = where(table, column, value);
        return found.isEmpty() ? null : found.get(0);
    }

    public synchronized JSONObject insert(String table, JSONObject row) {
        rows(table).add(row);
        return row;
    }

    /** The rows of a table as a JSON array. */
    public synchronized JSONArray array(String table) {
        return new JSONArray(rows(table));
    }
}
