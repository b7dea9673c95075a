package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The leaderboard's calls (app side: app.leaderboard.LeaderboardApi, sync.UpdateManager). Tables (seed.json):
 * leaderboard_points {eventid, registrantid, firstname, name, imageurl, points}; metavalues and registrantmetavalue
 * (the detail rows getEvent serves); leaderboard_translations are served as translations.
 */
final class LeaderboardCalls {
    /** Entries a page holds below the podium of three. */
    static final int PAGE = 25;

    private LeaderboardCalls() {
    }

    static void register(Server s) {
        Store store = s.store;
        s.on(CoreCalls.API + "leaderboard/leaders", r -> leaders(store, r));
        s.on(CoreCalls.API + "metavalues/submit", r -> submitMetaValues(store, r));
    }

    /** The event's entries by points (most first), Position 1..n. */
    static List<JSONObject> ranking(Store store, String eventId) throws JSONException {
        List<JSONObject> rows = store.where("leaderboard_points", "eventid", eventId);
        rows.sort((a, b) -> Long.compare(b.optLong("points"), a.optLong("points")));
        List<JSONObject> ranked = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.get(i);
            ranked.add(new JSONObject()
                    .put("Position", String.valueOf(i + 1))
                    .put("Points", row.optString("points"))
                    .put("FirstName", row.optString("firstname"))
                    .put("Name", row.optString("name"))
                    .put("ImageUrl", row.optString("imageurl"))
                    .put("RegistrantId", row.optString("registrantid")));
        }
        return ranked;
    }

    /**
     * The top three, then a page of entries after Position offset (the list below the podium starts at Position 4).
     * offset -1: the first page, or the page around the caller when the caller ranks below it.
     */
    static Object leaders(Store store, Server.Request r) throws JSONException {
        List<JSONObject> ranked = ranking(store, r.param("eventid", ""));
        int offset;
        try {
            offset = Integer.parseInt(r.param("offset", "-1"));
        } catch (NumberFormatException e) {
            return new JSONObject().put("status", "400").put("error", "offset is not a number");
        }
        int start = 3;
        if (offset < 0) {
            JSONObject user = CoreCalls.user(store, r);
            for (int i = 0; user != null && i < ranked.size(); i++) {
                if (ranked.get(i).getString("RegistrantId").equals(user.optString("id"))) {
                    start = Math.max(3, i - PAGE / 2);
                }
            }
        } else {
            start = Math.max(3, offset);
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < Math.min(3, ranked.size()); i++) {
            out.put(ranked.get(i));
        }
        for (int i = start; i < Math.min(ranked.size(), start + PAGE); i++) {
            out.put(ranked.get(i));
        }
        return out;
    }

    /** Stores the caller's meta values (one row per metaId and attendee, replaced on each submit). */
    static Object submitMetaValues(Store store, Server.Request r) throws JSONException {
        JSONObject user = CoreCalls.user(store, r);
        if (user == null) {
            return new JSONObject().put("status", "401").put("error", "not logged in");
        }
        JSONArray values = new JSONArray(r.param("metavalues", "[]"));
        synchronized (store) {
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.getJSONObject(i);
                JSONObject row = null;
                for (JSONObject stored : store.where("metavalues", "parentId", user.optString("id"))) {
                    if (stored.optString("metaId").equals(value.optString("metaId"))
                            && stored.optString("parentType").equals(value.optString("parentType"))) {
                        row = stored;
                    }
                }
                if (row == null) {
                    row = store.insert("metavalues", new JSONObject()
                            .put("metaId", value.optString("metaId"))
                            .put("parentType", value.optString("parentType"))
                            .put("parentId", user.optString("id"))
                            .put("eventid", r.param("eventid", "")));
                }
                row.put("name", value.optString("name"))
                        .put("type", value.optString("type"))
                        .put("value", value.optString("value"))
                        .put("language", value.optString("language"));
            }
        }
        return new JSONObject().put("status", "200");
    }
}
