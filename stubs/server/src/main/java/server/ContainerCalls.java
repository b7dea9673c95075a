package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * The access-code container: access codes (seed "containerapps"), lost codes, and the events of a
 * user (seed "containerusers" with their event ids, "containerevents"); the screens' texts
 * ("container_translations") are served as translations with the app's (getApp).
 */
class ContainerCalls {
    static void register(Server s) {
        // GET containerapps?accesscode=CODE: the app container of the code, [null] for an unknown code
        s.on("/global/containerapps", request -> {
            JSONObject row = s.store.find("containerapps", "accesscode", request.param("accesscode", ""));
            if (row == null) {
                return new JSONArray().put(JSONObject.NULL);
            }
            JSONObject container = new JSONObject();
            for (String key : new String[]{"tcappid", "tceventid", "accesscode", "environment"}) {
                container.put(key, row.opt(key));
            }
            return new JSONArray().put(container);
        });

        // POST accesscode/lost with email: 200 when codes are held for the address, else 400 with the error
        s.on("/gateway/call/1.5/accesscode/lost", request -> {
            String email = request.param("email", "").trim();
            JSONObject answer = new JSONObject();
            if (email.isEmpty()) {
                return answer.put("httpstatus", "400").put("error", "Parameter not set");
            }
            for (JSONObject row : s.store.rows("containerapps")) {
                if (email.equalsIgnoreCase(row.optString("email"))) {
                    return answer.put("httpstatus", "200").put("error", "");
                }
            }
            return answer.put("httpstatus", "400").put("error", "No events with accesscode for this e-mail address found.");
        });

        // events?token=T: the events of the user holding the token, [] for an unknown token
        s.on("/global/events", request -> {
            JSONArray events = new JSONArray();
            JSONObject user = s.store.find("containerusers", "token", request.param("token", ""));
            if (user == null) {
                return events;
            }
            List<String> ids = Arrays.asList(user.optString("eventids").split(","));
            for (JSONObject event : s.store.rows("containerevents")) {
                if (ids.contains(event.optString("id"))) {
                    events.put(event);
                }
            }
            return events;
        });
    }
}
