/*
 * Registers six paths whose handlers read and change rows of the shared Store while holding the
 * store's lock, and reject a blank required parameter by throwing IllegalArgumentException from
 * required.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Push calls: push registration (push/register, push/user), the chat channels and messages of a user
 * (chat/channels, chat/messages) and the answer to a contact request (contacts/accept, contacts/deny).
 * Data: seed.json's "pushtokens", "conversation" (with "members", the registrant ids in it; none = everyone),
 * "chatmessages" and "contactrequests".
 */
final class PushCalls {

    private PushCalls() {
    }

    static void register(Server s) {
        s.on(CoreCalls.API + "push/register", r -> register(s.store, r));
        s.on(CoreCalls.API + "push/user", r -> user(s.store, r));
        s.on(CoreCalls.API + "chat/channels", r -> channels(s.store, r));
        s.on(CoreCalls.API + "chat/messages", r -> messages(s.store, r));
        s.on(CoreCalls.API + "contacts/accept", r -> answerRequest(s.store, r, "accepted"));
        s.on(CoreCalls.API + "contacts/deny", r -> answerRequest(s.store, r, "denied"));
    }

    private static String required(Server.Request r, String name) {
        String value = r.param(name, "").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Parameter not set: " + name);
        }
        return value;
    }

    /** Stores the device's token for the event (one row per device and event); answers its id and isdisabled. */
    static Object register(Store store, Server.Request r) throws Exception {
        String appId = required(r, "appid");
        String eventId = required(r, "eventid");
        String token = required(r, "token");
        String deviceId = r.param("deviceid", token);
        synchronized (store) {
            JSONObject row = null;
            for (JSONObject t : store.where("pushtokens", "eventid", eventId)) {
                if (deviceId.equals(t.optString("deviceid"))) {
                    row = t;
                }
            }
            if (row == null) {
                row = store.insert("pushtokens", new JSONObject().put("id", String.valueOf(7000 + store.rows("pushtokens").size() + 1))
                        .put("eventid", eventId).put("deviceid", deviceId).put("disabled", "0"));
            }
            row.put("appid", appId).put("token", token).put("os", r.param("os", "")).put("lang", r.param("lang", ""))
                    .put("environment", r.param("environment", ""));
            return new JSONObject().put("id", row.getString("id")).put("isdisabled", row.optString("disabled", "0"));
        }
    }

    /** Links the token's registrations to the user. */
    static Object user(Store store, Server.Request r) throws Exception {
        String token = required(r, "token");
        String userId = required(r, "userid");
        int linked = 0;
        synchronized (store) {
            for (JSONObject row : store.where("pushtokens", "token", token)) {
                row.put("userid", userId);
                linked++;
            }
        }
        return new JSONObject().put("status", "200").put("linked", linked);
    }

    private static boolean isMember(JSONObject conversation, String registrantId) {
        JSONArray members = conversation.optJSONArray("members");
        if (members == null) {
            return true;
        }
        for (int i = 0; i < members.length(); i++) {
            if (members.optString(i).equals(registrantId)) {
                return true;
            }
        }
        return false;
    }

    private static List<JSONObject> conversationsOf(Store store, String eventId, String registrantId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject c : store.where("conversation", "eventid", eventId)) {
            if (isMember(c, registrantId)) {
                found.add(c);
            }
        }
        return found;
    }

    /** The event's conversations the registrant is in. */
    static Object channels(Store store, Server.Request r) throws Exception {
        String eventId = required(r, "eventid");
        JSONArray out = new JSONArray();
        synchronized (store) {
            for (JSONObject c : conversationsOf(store, eventId, r.param("registrantid", ""))) {
                JSONObject copy = new JSONObject(c.toString());
                copy.remove("members");
                out.put(copy);
            }
        }
        return new JSONObject().put("conversation", out);
    }

    /** Messages of the registrant's conversations in the event with a timetoken after "since", oldest first. */
    static Object messages(Store store, Server.Request r) throws Exception {
        String eventId = required(r, "eventid");
        long since = Long.parseLong(r.param("since", "0").isEmpty() ? "0" : r.param("since", "0"));
        List<JSONObject> found = new ArrayList<>();
        synchronized (store) {
            List<String> ids = new ArrayList<>();
            for (JSONObject c : conversationsOf(store, eventId, r.param("registrantid", ""))) {
                ids.add(c.optString("id"));
            }
            for (JSONObject m : store.rows("chatmessages")) {
                if (ids.contains(m.optString("conversationid")) && m.optLong("timetoken", 0) > since) {
                    found.add(m);
                }
            }
        }
        found.sort((a, b) -> Long.compare(a.optLong("timetoken", 0), b.optLong("timetoken", 0)));
        return new JSONObject().put("messages", new JSONArray(found));
    }

    /** Sets a pending contact request to accepted or denied. */
    static Object answerRequest(Store store, Server.Request r, String status) throws Exception {
        String requestId = required(r, "requestid");
        synchronized (store) {
            JSONObject request = store.find("contactrequests", "id", requestId);
            if (request == null) {
                throw new IllegalArgumentException("Unknown contact request " + requestId);
            }
            if (!"pending".equals(request.optString("status"))) {
                throw new IllegalStateException("Contact request " + requestId + " is already " + request.optString("status"));
            }
            request.put("status", status);
        }
        return new JSONObject().put("status", "200");
    }
}
