/*
 * Answers the app's core requests from the in-memory Store: register binds six paths to handlers
 * that read request params, look up rows and return JSON. A caller is recognised when a stored
 * attendee's login matches case-insensitively and the SHA-256 hex of that attendee's stored
 * password equals the sent passhash; user() also accepts a token, which is the first 32 hex
 * characters of a hash of the attendee's id and login, so the same attendee always gets the same
 * token. check picks the result. When a login is sent, a failed match gives LoginText, activated
 * "0" gives an activation result, and anything else gives Continue. When no login is sent, the
 * app's loginmode decides, and any unlisted mode gives LoginText. getEvent stops at any result
 * other than Continue, answers only unchanged when the sent timestamp equals the event's, and
 * otherwise returns every EVENT_TABLES table filtered by eventid, plus registrants without their
 * login, password, activation and event fields.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The core calls: the app and event data (getApp, getEvent), the login, the update check, account activation and
 * the analytics post. Answers carry "result" (Continue, LoginText, ACTIVATION, ACTIVATION_WITH_PASSWORD_RECOVERY,
 * PASSWORD_RECOVERY) and "message"; each other top-level array is a table the app stores under the same name.
 * Logins are checked against seed.json's "attendees": the app sends login and passhash = sha-256 hex of the password.
 */
final class CoreCalls {
    static final String API = "/gateway/call/1.5/";

    /** Tables getEvent answers: rows whose eventid is the event's (rows without eventid go with every event). */
    static final List<String> EVENT_TABLES = new ArrayList<>(Arrays.asList("launchers", "messagingsettings",
            "venues", "activityfeedsettings", "agendasettings", "questionsettings", "sessions", "meetings", "locations",
            "tracks", "sessiontracks", "sessiongroups", "speakers", "speaker_session", "metavalues", "fieldsettings",
            "registrantmetavalue", "persprog", "myagenda", "conversation", "votingpolls", "translations"));

    private CoreCalls() {
    }

    static void register(Server s) {
        s.on(API + "getApp", r -> getApp(s.store, r));
        s.on(API + "getEvent", r -> getEvent(s.store, r));
        s.on(API + "login", r -> login(s.store, r));
        s.on(API + "checkUpdate", r -> checkUpdate(s.store, r));
        s.on(API + "activateAccount", r -> activateAccount(s.store, r));
        s.on("/analytics", r -> analytics(s.store, r));
    }

    /** sha-256 of the text as lowercase hex: the app's password hash. */
    static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The attendee with this login (any case) whose password hashes to passhash, or null. */
    static JSONObject attendee(Store store, String login, String passhash) {
        if (login == null || passhash == null) {
            return null;
        }
        synchronized (store) {
            for (JSONObject row : store.rows("attendees")) {
                if (login.trim().equalsIgnoreCase(row.optString("login"))
                        && sha256(row.optString("password")).equals(passhash)) {
                    return row;
                }
            }
        }
        return null;
    }

    /** The session token of an attendee, computed from its id and login. */
    static String token(JSONObject attendee) {
        return sha256("token:" + attendee.optString("id") + ":" + attendee.optString("login")).substring(0, 32);
    }

    /** The caller: by its "token" param, else by login + passhash; null when neither matches. */
    static JSONObject user(Store store, Server.Request r) {
        String token = r.param("token");
        if (token != null) {
            synchronized (store) {
                for (JSONObject row : store.rows("attendees")) {
                    if (token(row).equals(token)) {
                        return row;
                    }
                }
            }
        }
        return attendee(store, r.param("login"), r.param("passhash"));
    }

    /** A signed action's hash: sha-256 of (password hash + timestamp), as SessionManager.computeHash makes it. */
    static boolean checkSignedHash(Store store, String login, String timestamp, String hash) {
        synchronized (store) {
            for (JSONObject row : store.rows("attendees")) {
                if (row.optString("login").equalsIgnoreCase(login)) {
                    return sha256(sha256(row.optString("password")) + timestamp).equals(hash);
                }
            }
        }
        return false;
    }

    private static JSONObject answer(String result, String message) throws JSONException {
        return new JSONObject().put("result", result).put("message", message);
    }

    /** The result for a login given (checked) or not (the app's loginmode decides). */
    private static JSONObject check(JSONObject app, JSONObject user, String login) throws JSONException {
        if (login != null && !login.isEmpty()) {
            if (user == null) {
                return answer("LoginText", app.optString("wronglogin", "Wrong login or password."));
            }
            if ("0".equals(user.optString("activated", "1"))) {
                return answer("1".equals(app.optString("passwordrecovery")) ? "ACTIVATION_WITH_PASSWORD_RECOVERY"
                        : "ACTIVATION", "");
            }
            return answer("Continue", "");
        }
        switch (app.optString("loginmode")) {
            case "public":
                return answer("Continue", "");
            case "activation":
                return answer("ACTIVATION", "");
            case "activation_passwordrecovery":
                return answer("ACTIVATION_WITH_PASSWORD_RECOVERY", "");
            case "passwordrecovery":
                return answer("PASSWORD_RECOVERY", "");
            default:
                return answer("LoginText", app.optString("loginneeded", "Please log in."));
        }
    }

    private static JSONObject copy(JSONObject row, String... drop) throws JSONException {
        JSONObject copy = new JSONObject(row.toString());
        for (String key : drop) {
            copy.remove(key);
        }
        return copy;
    }

    static Object getApp(Store store, Server.Request r) throws JSONException {
        String appId = r.param("appid", "");
        JSONObject app = store.find("app", "id", appId);
        if (app == null) {
            return answer("LoginText", "Unknown app " + appId);
        }
        JSONObject user = attendee(store, r.param("login"), r.param("passhash"));
        JSONObject out = check(app, user, r.param("login"));
        boolean preEventAllowed = "pre-event".equals(r.param("status"));
        JSONArray events = new JSONArray();
        JSONArray notAccessible = new JSONArray();
        for (JSONObject event : store.where("events", "appid", appId)) {
            // the event's timestamp comes with its data (getEvent), so a stored event keeps its own
            events.put(copy(event, "status", "loginrequired", "timestamp"));
            String status = event.optString("status", "live");
            JSONArray allowed = user == null ? null : user.optJSONArray("events");
            if (!"live".equals(status) && !(preEventAllowed && "pre-event".equals(status))) {
                notAccessible.put(new JSONObject().put("id", event.optString("id")).put("status", status));
            } else if (allowed != null && !allowed.toString().contains("\"" + event.optString("id") + "\"")) {
                notAccessible.put(new JSONObject().put("id", event.optString("id")).put("status", "no-access"));
            }
        }
        out.put("app", new JSONArray().put(copy(app, "wronglogin", "loginneeded", "latestversion", "bundleid")));
        out.put("events", events);
        out.put("notaccessibleevents", notAccessible);
        out.put("languages", new JSONArray(store.where("languages", "appid", appId)));
        JSONArray texts = new JSONArray();
        for (JSONObject row : store.where("translations", "appid", appId)) {
            if (row.optString("eventid").isEmpty()) {
                texts.put(row);
            }
        }
        out.put("translations", texts);
        return out;
    }

    static Object getEvent(Store store, Server.Request r) throws JSONException {
        String eventId = r.param("eventid", "");
        JSONObject event = store.find("events", "id", eventId);
        if (event == null) {
            return answer("LoginText", "Unknown event " + eventId);
        }
        JSONObject app = store.find("app", "id", event.optString("appid"));
        JSONObject user = attendee(store, r.param("login"), r.param("passhash"));
        JSONObject out = check(app == null ? new JSONObject() : app, user, r.param("login"));
        if (!"Continue".equals(out.getString("result"))) {
            return out;
        }
        if (event.optString("timestamp").equals(r.param("timestamp"))) {
            return out.put("unchanged", true);
        }
        out.put("events", new JSONArray().put(copy(event, "status", "loginrequired").put("datafromgeteventcall", "1")));
        for (String table : EVENT_TABLES) {
            JSONArray rows = new JSONArray();
            synchronized (store) {
                for (JSONObject row : store.rows(table)) {
                    if (!row.has("eventid") || eventId.equals(row.optString("eventid"))) {
                        rows.put(row);
                    }
                }
            }
            out.put(table, rows);
        }
        JSONArray registrants = new JSONArray();
        for (JSONObject attendee : store.where("attendees", "eventid", eventId)) {
            registrants.put(copy(attendee, "login", "password", "activated", "events", "eventid"));
        }
        out.put("registrant", registrants);
        return out;
    }

    static Object login(Store store, Server.Request r) throws JSONException {
        JSONObject user = attendee(store, r.param("login"), r.param("passhash"));
        JSONObject app = store.find("app", "id", r.param("appid", ""));
        if (user == null) {
            return answer("LoginText", app == null ? "Wrong login or password." : app.optString("wronglogin"));
        }
        return answer("Continue", "")
                .put("token", token(user))
                .put("userid", user.optString("id"))
                .put("registrantid", user.optString("id"))
                .put("attendeeid", user.optString("id"))
                .put("login", user.optString("login"))
                .put("accesstype", app == null ? "" : app.optString("accesstype"))
                .put("loginmode", app == null ? "" : app.optString("loginmode"));
    }

    /** updateavailable is "1" when the app's latestversion is above the versioncode sent. */
    static Object checkUpdate(Store store, Server.Request r) throws JSONException {
        JSONObject app = store.find("app", "bundleid", r.param("bundleid", ""));
        long latest = app == null ? 0 : app.optLong("latestversion", 0);
        long sent = Long.parseLong(r.param("versioncode", "0"));
        return new JSONObject().put("updateavailable", latest > sent ? "1" : "0").put("latestversion", latest);
    }

    /** Sends (records) the activation or password e-mail for a known login; status "400" otherwise. */
    static Object activateAccount(Store store, Server.Request r) throws JSONException {
        String login = r.param("login", "").trim();
        JSONObject found = store.find("attendees", "login", login.toLowerCase());
        if (login.isEmpty() || found == null) {
            return new JSONObject().put("status", "400").put("message", "No account was found for " + login + ".");
        }
        store.insert("mails", new JSONObject().put("to", login)
                .put("kind", "true".equals(r.param("passwordrecovery")) ? "password" : "activation"));
        return new JSONObject().put("status", "200").put("message", "An e-mail was sent to " + login + ".");
    }

    static Object analytics(Store store, Server.Request r) throws JSONException {
        store.insert("analytics", new JSONObject(r.params));
        return new JSONObject().put("status", "200");
    }
}
