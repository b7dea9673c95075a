package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The agenda's call: the attendee's own agenda. "myagenda" adds or removes a session (action add/remove) or only
 * lists (action list); it answers the registrant's agenda rows. The sessions themselves go out with getEvent;
 * agenda_translations are served as translations.
 */
final class AgendaCalls {
    private AgendaCalls() {
    }

    static void register(Server s) {
        s.on(CoreCalls.API + "myagenda", r -> myAgenda(s.store, r));
    }

    static Object myAgenda(Store store, Server.Request r) throws Exception {
        String registrantId = r.param("registrantid", "");
        String eventId = r.param("eventid", "");
        String sessionId = r.param("sessionid", "");
        if (registrantId.isEmpty() || store.find("attendees", "id", registrantId) == null) {
            return new JSONObject().put("error", "unknown registrant");
        }
        synchronized (store) {
            if (store.find("sessions", "id", sessionId) != null) {
                for (Iterator<JSONObject> rows = store.rows("myagenda").iterator(); rows.hasNext(); ) {
                    JSONObject row = rows.next();
                    if (registrantId.equals(row.optString("registrantid")) && sessionId.equals(row.optString("sessionid"))) {
                        rows.remove();
                    }
                }
                if ("add".equals(r.param("action"))) {
                    store.insert("myagenda", new JSONObject().put("sessionid", sessionId)
                            .put("registrantid", registrantId).put("eventid", eventId));
                }
            }
            JSONArray mine = new JSONArray();
            for (JSONObject row : store.where("myagenda", "registrantid", registrantId)) {
                if (eventId.isEmpty() || eventId.equals(row.optString("eventid"))) {
                    mine.put(row);
                }
            }
            return mine;
        }
    }
}
