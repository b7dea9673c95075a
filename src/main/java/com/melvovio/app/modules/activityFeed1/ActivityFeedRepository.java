package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.utils.ApiUrls;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeedItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import database.DataStore;
import localization.Localizer;
import session.SessionManager;

/**
 * The activity feed's server calls (paths under the API base, answered by stubs/server FeedCalls). Every call blocks,
 * so callers run it off the main thread; listeners are called on the main looper.
 */
public class ActivityFeedRepository {

    /** Result of a like, subscribe or follow call: (item, result). */
    public interface ResultListener {
        void onResult(Object item, Object result);
    }

    /** Topics of the event seen by the last topics call; read on the main thread without a request. */
    private static volatile int topicCount;

    public List<FeedItem> fetchPosts(Context context, String topicId, String sort, String offset, boolean organizer,
                                     boolean speaker, boolean attendee, boolean twitter, boolean facebook, boolean fetchAll) {
        return toList(get("activityfeed/posts", "eventid", eventId(), "registrantid", userId(context),
                "topicid", topicId == null ? "" : topicId, "sort", sort, "offset", offset,
                "organizer", flag(organizer), "speaker", flag(speaker), "attendee", flag(attendee),
                "twitter", flag(twitter), "facebook", flag(facebook), "fetchall", flag(fetchAll)));
    }

    public List<FeedItem> fetchHashtagPosts(Context context, String sort, String offset, String tag, boolean fetchAll) {
        return toList(get("activityfeed/hashtag", "eventid", eventId(), "registrantid", userId(context),
                "sort", sort, "offset", offset, "tag", tag, "fetchall", flag(fetchAll)));
    }

    /** The post, or null when it can't be had. */
    public FeedItem fetchPost(Context context, String postId) {
        String answer = get("activityfeed/post", "postid", postId, "registrantid", userId(context));
        return answer == null ? null : parsePost(answer);
    }

    public List<FeedItem> fetchComments(Context context, String postId, String offset) {
        return toList(get("activityfeed/comments", "postid", postId, "offset", offset));
    }

    /** A comment the user has just sent, built locally from its text (or from the server's JSON answer). */
    public FeedItem buildComment(String comment) {
        if (comment.trim().startsWith("{")) {
            return parsePost(comment);
        }
        FeedItem item = new FeedItem();
        FeedItem user = DataStore.findItem("registrant", "id", SessionManager.getAttendeeId(
                com.melvovio.app.TCApplication.getInstance()));
        item.put("FirstName", user.getOrDefault("firstname", ""));
        item.put("name", user.getOrDefault("name", ""));
        item.put("imageurl", user.getOrDefault("imageurl", ""));
        item.put("PostText", comment);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        item.put("TimeStampCreated", format.format(new Date()));
        return item;
    }

    /** Toggles the user's like; the listener gets (post, item with Like, LikeCount, LastLike) or (post, null). */
    public void sendLike(Context context, FeedItem post, ResultListener listener) {
        String answer = post("activityfeed/like", "postid", post.get("PostId"), "eventid", eventId(),
                "registrantid", userId(context));
        deliver(listener, post, answer == null ? null : parsePost(answer));
    }

    /** The likes of the post (registrantid, name), oldest first, or null when the call failed. */
    public List<FeedItem> fetchLikes(Context context, String postId) {
        return toList(get("activityfeed/likes", "postid", postId));
    }

    /** Sends the user's new post; the answer is the stored post's JSON as the feed reads it, or null on failure. */
    public String sendPost(Context context, String topicId, String text) {
        return post("activityfeed/newpost", "eventid", eventId(), "registrantid", userId(context),
                "topicid", topicId == null ? "" : topicId, "text", text);
    }

    /** Sends the user's comment on the post; the answer is the stored comment's JSON, or null on failure. */
    public String sendComment(Context context, String postId, String text) {
        return post("activityfeed/comment", "postid", postId, "eventid", eventId(),
                "registrantid", userId(context), "text", text);
    }

    /** A post from its JSON text; text that is not JSON is taken as the post's id. */
    public FeedItem parsePost(String json) {
        try {
            return toItem(new JSONObject(json));
        } catch (JSONException e) {
            FeedItem item = new FeedItem();
            item.put("PostId", json);
            return item;
        }
    }

    /** The logged-in user's registrant row, or null when it is not stored. */
    public FeedItem loadCurrentUser(Context context) {
        FeedItem user = DataStore.findItem("registrant", "id", userId(context));
        return user.has("id") ? user : null;
    }

    /**
     * All topics of the event (forStrip false), or the feed's topic strip (forStrip true): the general feed first and
     * selected, the subscribed topics, then the entry that opens topic selection.
     */
    public List<FeedItem> fetchTopics(Context context, boolean forStrip) {
        List<FeedItem> topics = toList(get("activityfeed/topics", "eventid", eventId(), "registrantid", userId(context)));
        if (topics == null) {
            return null;
        }
        topicCount = topics.size();
        if (!forStrip) {
            return topics;
        }
        List<FeedItem> strip = new ArrayList<>();
        FeedItem general = new FeedItem();
        general.put("id", "TOPIC_ID_GENERAL_");
        general.put("name", Localizer.getString("activityfeed_label_general"));
        general.put("KEY_TOPIC_SELECTED", "1");
        strip.add(general);
        for (FeedItem topic : topics) {
            if ("1".equals(topic.get("Subscribed"))) {
                strip.add(topic);
            }
        }
        FeedItem more = new FeedItem();
        more.put("id", "TOPIC_ID_SUBSCRIBE");
        more.put("name", "+ " + Localizer.getString("activityfeed_title_selecttopics"));
        strip.add(more);
        return strip;
    }

    public int getTopicCount() {
        return topicCount;
    }

    /** Flips the topic's subscription on the server; the listener gets (topic, Boolean success). */
    public void subscribe(Context context, FeedItem topic, ResultListener listener) {
        String answer = post("activityfeed/subscribe", "topicid", topic.get("id"), "eventid", eventId(),
                "registrantid", userId(context), "subscribe", "1".equals(topic.get("Subscribed")) ? "0" : "1");
        deliver(listener, topic, success(answer));
    }

    /** Flips following the speaker on the server; the listener gets (speaker, Boolean success). */
    public void toggleFollow(Context context, FeedItem speaker, ResultListener listener) {
        String answer = post("activityfeed/follow", "speakerid", speaker.get("id"), "eventid", eventId(),
                "registrantid", userId(context));
        deliver(listener, speaker, success(answer));
    }

    public List<FeedItem> getSpeakers(Context context) {
        // the next screen asks getTopicCount(), so the topic count is brought up to date here too
        fetchTopics(context, false);
        return toList(get("activityfeed/speakers", "eventid", eventId(), "registrantid", userId(context)));
    }

    private static Boolean success(String answer) {
        if (answer == null) {
            return Boolean.FALSE;
        }
        try {
            return new JSONObject(answer).optBoolean("success", false);
        } catch (JSONException e) {
            return Boolean.FALSE;
        }
    }

    private static void deliver(final ResultListener listener, final Object item, final Object result) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(item, result);
            }
        });
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    private static String eventId() {
        return EventSession.getInstance().getEventId();
    }

    private static String userId(Context context) {
        String id = context == null ? null : SessionManager.getAttendeeId(context);
        return id == null ? "" : id;
    }

    static FeedItem toItem(JSONObject object) {
        FeedItem item = new FeedItem();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            item.put(key, object.isNull(key) ? "" : object.optString(key));
        }
        return item;
    }

    /** The JSON array answer as items, or null when the call failed. */
    private static List<FeedItem> toList(String answer) {
        if (answer == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(answer);
            List<FeedItem> items = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                items.add(toItem(array.getJSONObject(i)));
            }
            return items;
        } catch (JSONException e) {
            return null;
        }
    }

    static String get(String path, String... params) {
        return call("GET", ApiUrls.getApiUrl(path) + "?" + form(params), null);
    }

    static String post(String path, String... params) {
        return call("POST", ApiUrls.getApiUrl(path), form(params));
    }

    static String form(String... params) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (form.length() > 0) {
                form.append('&');
            }
            try {
                form.append(params[i]).append('=').append(URLEncoder.encode(
                        params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return form.toString();
    }

    /** The answer's body, or null on any failure or a status other than 200. */
    static String call(String method, String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
