package messaging;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtils;
import com.pubnub.api.PubNub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import account.UserSession;
import database.DataStore;

/** The event's chat channels: fetched from the server (chat/channels), stored in conversation, subscribed on PubNub. */
public class PushService {

    /** Id of the conversation open on screen; its pushes show no notification. */
    public static String conversationId;

    /** Fetches the user's conversations of the event, stores them and subscribes to them; then runs done (if a Runnable). */
    public static class PushTask {
        private final Context context;
        private final Object done;
        private final String eventId;

        public PushTask(Context context, Object done, String eventId) {
            this.context = context.getApplicationContext();
            this.done = done;
            this.eventId = eventId;
        }

        public void execute() {
            new RequestBuilder(context, "chat/channels")
                    .addParam("eventid", eventId)
                    .addParam("registrantid", UserSession.getUserId(context))
                    .usePost()
                    .setCallback(new RequestBuilder.ResponseCallback() {
                        @Override
                        protected void onSuccess(JSONObject object) throws JSONException {
                            JSONArray conversations = object.optJSONArray("conversation");
                            if (conversations != null) {
                                DataStore.getDatabase().delete("conversation", "eventid = ?", new String[]{eventId});
                                for (int i = 0; i < conversations.length(); i++) {
                                    JSONObject c = conversations.getJSONObject(i);
                                    ContentValues values = new ContentValues();
                                    values.put("id", c.optString("id"));
                                    values.put("eventid", c.optString("eventid", eventId));
                                    values.put("muted", c.optString("muted", "0"));
                                    values.put("is_session_conversation", c.optString("is_session_conversation", "0"));
                                    DataStore.insert("conversation", values);
                                }
                                subscribe(context, eventId);
                            }
                            finish();
                        }

                        @Override
                        public void onError(String error) {
                            Log.e("PushService", "channels not loaded: " + error);
                            finish();
                        }
                    }).execute();
        }

        private void finish() {
            if (done instanceof Runnable)
                ((Runnable) done).run();
        }
    }

    /** Subscribes the event's PubNub client to the event's stored conversations (none without a client). */
    public static void subscribe(Context context, String eventId) {
        PubNub pubNub = TCApplication.getPubNubFor(eventId);
        if (pubNub == null)
            return;
        List<String> channels = new ArrayList<>();
        for (FeedItem conversation : DataStore.findAll("conversation", "eventid", eventId, null))
            channels.add(conversation.get("id"));
        if (!channels.isEmpty())
            pubNub.subscribe().channels(channels).execute();
    }

    /**
     * Loads the event's channels for a push of a conversation the app did not know yet; when the conversation is
     * known afterwards, the push is handled again.
     */
    public void fetchChannels(final Context context, String eventId, final Intent intent) {
        new PushTask(context, new Runnable() {
            @Override
            public void run() {
                String id = conversationOf(intent);
                if (!StringUtils.isEmpty(id) && DataStore.count("conversation", "id", id) > 0)
                    PushUtil.onPushReceived(context, intent);
            }
        }, eventId).execute();
    }

    /** The conversation id a chat push names (in its alert or payload), or null. */
    private static String conversationOf(Intent intent) {
        for (String extra : new String[]{"alert", "payload"}) {
            try {
                String json = intent.getStringExtra(extra);
                if (json != null) {
                    JSONObject o = new JSONObject(json);
                    if (o.has("conversationid") && !o.isNull("conversationid"))
                        return o.getString("conversationid");
                }
            } catch (JSONException ignored) {
            }
        }
        return null;
    }
}
