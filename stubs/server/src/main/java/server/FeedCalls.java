/*
 * Maps each activity-feed path to a handler that reads or changes rows of the shared Store; only
 * the like, subscribe and follow toggles hold the store's lock while they remove and insert rows,
 * and every post a handler returns goes through view, so the counts and flags on it are recomputed
 * from the like and comment rows rather than stored.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The activity feed's calls (app side: ActivityFeedRepository, PollLoader, ReportDialog). Tables (seed.json):
 * feed_posts {PostId, eventid, topicid, RegistrantId, FirstName, name, UserName, imageurl, PostText, Type, PostImage,
 * width, height, Location, SourceType, TimeStampCreated, Mentions}, feed_comments {CommentId, PostId, RegistrantId,
 * FirstName, name, imageurl, PostText, TimeStampCreated}, feed_likes {PostId, registrantid, name, time},
 * feed_topics {id, eventid, name}, feed_subscriptions {topicid, registrantid}, speakers (the app table's columns + function),
 * feed_follows {speakerid, registrantid}, feed_reports, votingpolls; feed_translations are served as translations.
 * LikeCount, Like, ReplyCount, LastLike, Subscribed and Following are computed from these on every read.
 */
final class FeedCalls {
    static final String API = CoreCalls.API + "activityfeed/";
    static final int PAGE = 10;
    static final int COMMENT_PAGE = 20;

    private FeedCalls() {
    }

    static void register(Server s) {
        Store store = s.store;
        s.on(API + "posts", r -> posts(store, r, false));
        s.on(API + "hashtag", r -> posts(store, r, true));
        s.on(API + "post", r -> post(store, r));
        s.on(API + "comments", r -> comments(store, r));
        s.on(API + "like", r -> like(store, r));
        s.on(API + "likes", r -> new JSONArray(store.where("feed_likes", "PostId", r.param("postid", ""))));
        s.on(API + "comment", r -> comment(store, r));
        s.on(API + "newpost", r -> newPost(store, r));
        s.on(API + "report", r -> report(store, r));
        s.on(API + "topics", r -> topics(store, r));
        s.on(API + "subscribe", r -> subscribe(store, r));
        s.on(API + "speakers", r -> speakers(store, r));
        s.on(API + "follow", r -> follow(store, r));
        s.on(API + "polls", r -> new JSONArray(store.where("votingpolls", "eventid", r.param("eventid", ""))));
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** The post as the app reads it, with the counts of stored likes and comments for the asking registrant. */
    static JSONObject view(Store store, JSONObject post, String registrantId, boolean encodeText) throws Exception {
        JSONObject out = new JSONObject(post.toString());
        String id = post.optString("PostId");
        List<JSONObject> likes = store.where("feed_likes", "PostId", id);
        boolean liked = false;
        for (JSONObject like : likes) {
            liked |= like.optString("registrantid").equals(registrantId);
        }
        out.put("LikeCount", String.valueOf(likes.size()));
        out.put("Like", liked ? "1" : "0");
        out.put("LastLike", likes.isEmpty() ? "" : likes.get(likes.size() - 1).optString("name"));
        out.put("ReplyCount", String.valueOf(store.where("feed_comments", "PostId", id).size()));
        out.put("Location", encode(post.optString("Location")));
        if (encodeText) {
            out.put("PostText", encode(post.optString("PostText")));
        }
        return out;
    }

    /**
     * One page of the event's posts: the topic's (none or TOPIC_ID_GENERAL_ = all), of the sources asked for, or for
     * a hashtag those whose text holds #tag. Item 0 counts the page's posts and social posts: the app adds
     * KEY_POST_COUNT up to find the next offset.
     */
    static Object posts(Store store, Server.Request r, boolean hashtag) throws Exception {
        String eventId = r.param("eventid", "");
        String registrantId = r.param("registrantid", "");
        String topicId = r.param("topicid", "");
        String tag = "#" + r.param("tag", "").toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject post : store.where("feed_posts", "eventid", eventId)) {
            if (hashtag) {
                if (!post.optString("PostText").toLowerCase(Locale.ROOT).contains(tag)) {
                    continue;
                }
            } else if (!"1".equals(r.param(source(post), "1"))
                    || !topicId.isEmpty() && !"TOPIC_ID_GENERAL_".equals(topicId) && !topicId.equals(post.optString("topicid"))) {
                continue;
            }
            found.add(view(store, post, registrantId, true));
        }
        Comparator<JSONObject> recent = Comparator.comparing(p -> p.optString("TimeStampCreated"));
        if ("mostpopular".equals(r.param("sort"))) {
            found.sort(Comparator.<JSONObject>comparingInt(p -> Integer.parseInt(p.optString("LikeCount")))
                    .thenComparing(recent).reversed());
        } else {
            found.sort(recent.reversed());
        }
        int offset = Math.max(0, Integer.parseInt(r.param("offset", "0")));
        List<JSONObject> page = found.subList(Math.min(offset, found.size()), Math.min(offset + PAGE, found.size()));
        int social = 0;
        for (JSONObject post : page) {
            social += "twitter".equals(post.optString("SourceType")) || "facebook".equals(post.optString("SourceType"))
                    || "instagram".equals(post.optString("SourceType")) ? 1 : 0;
        }
        JSONArray out = new JSONArray().put(new JSONObject()
                .put("KEY_POST_COUNT", String.valueOf(page.size())).put("KEY_POST_SOCIAL_COUNT", String.valueOf(social)));
        page.forEach(out::put);
        return out;
    }

    /** The request flag that lets a post through: organizer, speaker, attendee, twitter or facebook. */
    static String source(JSONObject post) {
        String type = post.optString("SourceType");
        return type.isEmpty() ? "organizer" : type;
    }

    static Object post(Store store, Server.Request r) throws Exception {
        JSONObject post = store.find("feed_posts", "PostId", r.param("postid", ""));
        return post == null ? null : view(store, post, r.param("registrantid", ""), false);
    }

    /** A page of the post's comments, oldest first. */
    static Object comments(Store store, Server.Request r) {
        List<JSONObject> found = store.where("feed_comments", "PostId", r.param("postid", ""));
        found.sort(Comparator.comparing(c -> c.optString("TimeStampCreated")));
        int offset = Math.max(0, Integer.parseInt(r.param("offset", "0")));
        return new JSONArray(found.subList(Math.min(offset, found.size()), Math.min(offset + COMMENT_PAGE, found.size())));
    }

    /** The attendee who sends a request, or null. */
    static JSONObject attendee(Store store, Server.Request r) {
        return store.find("attendees", "id", r.param("registrantid", ""));
    }

    /** Likes the post for the registrant, or takes the like back; answers the new Like, LikeCount and LastLike. */
    static Object like(Store store, Server.Request r) throws Exception {
        JSONObject post = store.find("feed_posts", "PostId", r.param("postid", ""));
        JSONObject user = attendee(store, r);
        if (post == null || user == null) {
            return null;
        }
        synchronized (store) {
            boolean removed = store.rows("feed_likes").removeIf(l -> l.optString("PostId").equals(post.optString("PostId"))
                    && l.optString("registrantid").equals(user.optString("id")));
            if (!removed) {
                store.insert("feed_likes", new JSONObject().put("PostId", post.optString("PostId"))
                        .put("registrantid", user.optString("id"))
                        .put("name", (user.optString("firstname") + " " + user.optString("name")).trim()));
            }
        }
        JSONObject seen = view(store, post, user.optString("id"), false);
        return new JSONObject().put("PostId", post.optString("PostId")).put("Like", seen.get("Like"))
                .put("LikeCount", seen.get("LikeCount")).put("LastLike", seen.get("LastLike"));
    }

    static Object comment(Store store, Server.Request r) throws Exception {
        JSONObject post = store.find("feed_posts", "PostId", r.param("postid", ""));
        JSONObject user = attendee(store, r);
        if (post == null || user == null || r.param("text", "").trim().isEmpty()) {
            return null;
        }
        JSONObject comment = new JSONObject().put("CommentId", "c" + (store.rows("feed_comments").size() + 1))
                .put("PostId", post.optString("PostId")).put("RegistrantId", user.optString("id"))
                .put("FirstName", user.optString("firstname")).put("name", user.optString("name"))
                .put("imageurl", user.optString("imageurl")).put("PostText", r.param("text"))
                .put("TimeStampCreated", now());
        store.insert("feed_comments", comment);
        return new JSONObject(comment.toString()).put("status", "200");
    }

    /** Stores the registrant's post (text, optional topic, image URL and location) and answers it as the feed shows it. */
    static Object newPost(Store store, Server.Request r) throws Exception {
        JSONObject user = attendee(store, r);
        if (user == null || r.param("text", "").trim().isEmpty() && r.param("image", "").isEmpty()) {
            return null;
        }
        boolean speaker = store.find("speakers", "registrantid", user.optString("id")) != null;
        JSONObject post = new JSONObject().put("PostId", "p" + (store.rows("feed_posts").size() + 1))
                .put("eventid", r.param("eventid", "")).put("topicid", r.param("topicid", ""))
                .put("RegistrantId", user.optString("id")).put("FirstName", user.optString("firstname"))
                .put("name", user.optString("name")).put("UserName", "").put("imageurl", user.optString("imageurl"))
                .put("PostText", r.param("text", "")).put("Type", r.param("image", "").isEmpty() ? "text" : "picture")
                .put("PostImage", r.param("image", "")).put("width", r.param("width", ""))
                .put("height", r.param("height", "")).put("Location", r.param("location", ""))
                .put("SourceType", speaker ? "speaker" : "attendee").put("TimeStampCreated", now()).put("Mentions", "");
        store.insert("feed_posts", post);
        return view(store, post, user.optString("id"), true);
    }

    /** Records a report of a post or of a comment; an unknown post or comment is not found. */
    static Object report(Store store, Server.Request r) throws Exception {
        String commentId = r.param("commentid", "");
        boolean known = commentId.isEmpty() ? store.find("feed_posts", "PostId", r.param("postid", "")) != null
                : store.find("feed_comments", "CommentId", commentId) != null;
        if (!known) {
            return null;
        }
        store.insert("feed_reports", new JSONObject().put("eventid", r.param("eventid", ""))
                .put("postid", r.param("postid", "")).put("commentid", commentId)
                .put("reason", r.param("reason", "")).put("registrantid", r.param("registrantid", "")));
        return new JSONObject().put("status", "200");
    }

    static Object topics(Store store, Server.Request r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject topic : store.where("feed_topics", "eventid", r.param("eventid", ""))) {
            out.put(new JSONObject(topic.toString()).put("Subscribed",
                    linked(store, "feed_subscriptions", "topicid", topic.optString("id"), r.param("registrantid", "")) ? "1" : "0"));
        }
        return out;
    }

    /** The registrant has a row in the table (subscriptions, follows) whose column holds the id. */
    static boolean linked(Store store, String table, String column, String id, String registrantId) {
        for (JSONObject row : store.where(table, column, id)) {
            if (row.optString("registrantid").equals(registrantId)) {
                return true;
            }
        }
        return false;
    }

    /** Sets the registrant's subscription to the topic as asked (subscribe "1" or "0"). */
    static Object subscribe(Store store, Server.Request r) throws Exception {
        String topicId = r.param("topicid", "");
        JSONObject user = attendee(store, r);
        if (store.find("feed_topics", "id", topicId) == null || user == null) {
            return new JSONObject().put("success", false);
        }
        synchronized (store) {
            store.rows("feed_subscriptions").removeIf(s -> s.optString("topicid").equals(topicId)
                    && s.optString("registrantid").equals(user.optString("id")));
            if ("1".equals(r.param("subscribe"))) {
                store.insert("feed_subscriptions", new JSONObject().put("topicid", topicId).put("registrantid", user.optString("id")));
            }
        }
        return new JSONObject().put("success", true);
    }

    static Object speakers(Store store, Server.Request r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject speaker : store.where("speakers", "eventid", r.param("eventid", ""))) {
            out.put(new JSONObject().put("id", speaker.optString("id")).put("firstname", speaker.optString("firstname"))
                    .put("name", speaker.optString("name")).put("imageurl", speaker.optString("imageurl"))
                    .put("Function", speaker.optString("function")).put("Company", speaker.optString("company"))
                    .put("Following", linked(store, "feed_follows", "speakerid", speaker.optString("id"), r.param("registrantid", "")) ? "1" : "0"));
        }
        return out;
    }

    /** Follows the speaker for the registrant, or stops following. */
    static Object follow(Store store, Server.Request r) throws Exception {
        String speakerId = r.param("speakerid", "");
        JSONObject user = attendee(store, r);
        if (store.find("speakers", "id", speakerId) == null || user == null) {
            return new JSONObject().put("success", false);
        }
        boolean now;
        synchronized (store) {
            now = !store.rows("feed_follows").removeIf(f -> f.optString("speakerid").equals(speakerId)
                    && f.optString("registrantid").equals(user.optString("id")));
            if (now) {
                store.insert("feed_follows", new JSONObject().put("speakerid", speakerId).put("registrantid", user.optString("id")));
            }
        }
        return new JSONObject().put("success", true).put("Following", now ? "1" : "0");
    }
}
