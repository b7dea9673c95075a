/*
 * Serves the Q&A paths by registering one handler per path on the Server, and each handler reads
 * request params and changes rows in the shared Store. Listing keeps an event's questions,
 * optionally narrowed by session and speaker, and drops those with status "asked". It then sorts
 * them newest first, or for "popular" puts unanswered ones first, then higher likes minus
 * dislikes, then newest, and slices the result by offset and limit. Votes and column changes first
 * pass CoreCalls.checkSignedHash, then look up and change the question inside synchronized(store).
 * Questions handed back are fresh copies built from the row's JSON text, with the caller's own
 * vote added as like_dislike.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Q&A calls of the replacement server: the question list with sort and paging, one
 * question, asking, votes, moderation, marking asked, answering. Questions live in the table
 * "question" (rows with the app's column names), votes in "questionvotes" {questionid, registrant,
 * type}, their texts in "question_translations". Votes, moderation and answers are signed (login, hash,
 * currenttimestamp). Errors are answered as plain text, which the app shows as it is.
 */
class QuestionCalls {
    private static final String BASE = "/gateway/call/1.5/question/";

    static void register(Server s) {
        Store store = s.store;
        s.on(BASE + "list", r -> list(store, r));
        s.on(BASE + "get", r -> {
            JSONArray one = new JSONArray();
            JSONObject q = question(store, r.param("eventid"), r.param("qId"));
            if (q != null) {
                one.put(withVote(store, q, r.param("registrant")));
            }
            return one;
        });
        s.on(BASE + "ask", r -> ask(store, r));
        s.on(BASE + "like", r -> vote(store, r, "like", true));
        s.on(BASE + "unlike", r -> vote(store, r, "like", false));
        s.on(BASE + "dislike", r -> vote(store, r, "dislike", true));
        s.on(BASE + "undislike", r -> vote(store, r, "dislike", false));
        s.on(BASE + "markanswered", r -> set(store, r, "question_isanswered", "1"));
        s.on(BASE + "unmarkanswered", r -> set(store, r, "question_isanswered", "0"));
        s.on(BASE + "approve", r -> set(store, r, "question_questionstatus", "approved"));
        s.on(BASE + "deny", r -> set(store, r, "question_questionstatus", "denied"));
        s.on(BASE + "sendtospeaker", r -> set(store, r, "question_questionstatus", "senttospeaker"));
        s.on(BASE + "unapprove", r -> set(store, r, "question_questionstatus", "new"));
        s.on(BASE + "showonexternal", r -> set(store, r, "question_showonexternalscreen", "1"));
        s.on(BASE + "hideonexternal", r -> set(store, r, "question_showonexternalscreen", "0"));
        s.on(BASE + "markasked", r -> set(store, r, "question_questionstatus", "asked"));
        s.on(BASE + "answer", r -> {
            if (r.param("answer", "").trim().isEmpty()) {
                return "The answer is empty.";
            }
            Object answered = set(store, r, "question_answer", r.param("answer").trim());
            return answered instanceof JSONObject ? set(store, r, "question_isanswered", "1") : answered;
        });
    }

    /** Questions of the event (and session/speaker when given), newest or most popular first, one page. */
    private static Object list(Store store, Server.Request r) throws JSONException {
        boolean moderated = "1".equals(r.param("moderated"));
        List<JSONObject> found = new ArrayList<>();
        synchronized (store) {
            for (JSONObject q : store.where("question", "eventid", r.param("eventid"))) {
                if (matches(q, "question_sessionid", r.param("sessionid"))
                        && matches(q, "question_speakerid", r.param("speakerid"))
                        && !"asked".equals(q.optString("question_questionstatus"))
                        && (!moderated || isModerated(q))) {
                    found.add(q);
                }
            }
        }
        Comparator<JSONObject> newest = Comparator.comparing((JSONObject q) -> q.optString("question_timestampcreated")).reversed();
        if ("popular".equals(r.param("viewtype"))) {
            found.sort(Comparator.comparing((JSONObject q) -> q.optString("question_isanswered", "0"))
                    .thenComparing(Comparator.comparingInt((JSONObject q) -> q.optInt("like_count") - q.optInt("dislike_count")).reversed())
                    .thenComparing(newest));
        } else {
            found.sort(newest);
        }
        int offset = Math.max(0, Integer.parseInt(r.param("offset", "0")));
        int limit = Math.max(0, Integer.parseInt(r.param("limit", "20")));
        JSONArray page = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + limit; i++) {
            page.put(withVote(store, found.get(i), r.param("registrant")));
        }
        return page;
    }

    private static boolean matches(JSONObject q, String column, String wanted) {
        return wanted == null || wanted.equals(q.optString(column));
    }

    private static boolean isModerated(JSONObject q) {
        String status = q.optString("question_questionstatus");
        return status.equals("senttospeaker") || status.equals("approved") || status.equals("denied")
                || "1".equals(q.optString("question_isanswered"));
    }

    private static Object ask(Store store, Server.Request r) throws JSONException {
        String description = r.param("description", "").trim();
        if (description.isEmpty()) {
            return new JSONObject().put("status", "400").put("error", "The question is empty.");
        }
        if (r.param("eventid", "").isEmpty()) {
            return new JSONObject().put("status", "400").put("error", "No event given.");
        }
        synchronized (store) {
            int id = 0;
            for (JSONObject q : store.rows("question")) {
                id = Math.max(id, q.optInt("id"));
            }
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject q = new JSONObject()
                    .put("id", String.valueOf(id + 1))
                    .put("eventid", r.param("eventid"))
                    .put("question_description", description)
                    .put("question_anonymous", "1".equals(r.param("anonymous")) ? "1" : "0")
                    .put("question_questionstatus", "new")
                    .put("question_isanswered", "0")
                    .put("question_showonexternalscreen", "0")
                    .put("question_timestampcreated", utc.format(new Date()))
                    .put("like_count", "0")
                    .put("dislike_count", "0");
            putIfGiven(q, "question_sessionid", r.param("sessionid"));
            putIfGiven(q, "question_speakerid", r.param("speakerid"));
            putIfGiven(q, "question_registrantid", r.param("registrant"));
            putIfGiven(q, "question_askedbyname", r.param("askbyname"));
            putIfGiven(q, "question_askedbycompany", r.param("askbycompany"));
            store.insert("question", q);
        }
        return new JSONObject().put("status", "200").put("error", "");
    }

    private static void putIfGiven(JSONObject q, String column, String value) throws JSONException {
        if (value != null && !value.isEmpty()) {
            q.put(column, value);
        }
    }

    /** Sets or takes back the registrant's vote; one vote a registrant, a like replaces a dislike. */
    private static Object vote(Store store, Server.Request r, String type, boolean on) throws JSONException {
        String registrant = r.param("registrant", "");
        if (!signed(store, r) || registrant.isEmpty()) {
            return "Please log in to vote.";
        }
        synchronized (store) {
            JSONObject q = question(store, r.param("eventid"), r.param("questionid"));
            if (q == null) {
                return "This question no longer exists.";
            }
            JSONObject mine = null;
            for (JSONObject v : store.where("questionvotes", "questionid", q.optString("id"))) {
                if (v.optString("registrant").equals(registrant)) {
                    mine = v;
                }
            }
            if (mine != null) {
                count(q, mine.optString("type"), -1);
                store.rows("questionvotes").remove(mine);
            }
            if (on) {
                store.insert("questionvotes", new JSONObject().put("questionid", q.optString("id"))
                        .put("registrant", registrant).put("type", type));
                count(q, type, 1);
            }
            return withVote(store, q, registrant);
        }
    }

    private static void count(JSONObject q, String type, int by) throws JSONException {
        String column = "like".equals(type) ? "like_count" : "dislike_count";
        q.put(column, String.valueOf(Math.max(0, q.optInt(column) + by)));
    }

    /** A signed change of one column of one question; answers the question. */
    private static Object set(Store store, Server.Request r, String column, String value) throws JSONException {
        if (!signed(store, r)) {
            return "Please log in first.";
        }
        synchronized (store) {
            JSONObject q = question(store, r.param("eventid"), r.param("questionid"));
            if (q == null) {
                return "This question no longer exists.";
            }
            q.put(column, value);
            return withVote(store, q, r.param("registrant"));
        }
    }

    /** The login's signature (hash of its password hash and currenttimestamp) is right. */
    private static boolean signed(Store store, Server.Request r) {
        return CoreCalls.checkSignedHash(store, r.param("login", ""), r.param("currenttimestamp", ""), r.param("hash", ""));
    }

    private static JSONObject question(Store store, String eventId, String id) {
        for (JSONObject q : store.where("question", "id", id)) {
            if (q.optString("eventid").equals(eventId)) {
                return q;
            }
        }
        return null;
    }

    /** A copy of the question with like_dislike: the registrant's own vote, if any. */
    private static JSONObject withVote(Store store, JSONObject q, String registrant) throws JSONException {
        JSONObject copy = new JSONObject(q.toString());
        for (JSONObject v : store.where("questionvotes", "questionid", q.optString("id"))) {
            if (v.optString("registrant").equals(registrant)) {
                copy.put("like_dislike", v.optString("type"));
            }
        }
        return copy;
    }
}
