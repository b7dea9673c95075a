/*
 * Pulls new chat messages for the current event into the local "messages" table. syncMessages
 * posts the event id, the user id and the highest stored timetoken, then hands each entry of the
 * answer's "messages" array to store. store updates a row that has the same id or inserts a new
 * one. Because latestTimetoken reads its value back from that same table, each run asks only for
 * what came after the newest message already kept. DataStore.setup runs before any database call.
 */
package sync;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.melvovio.app.utils.ApiUrls;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.HttpPoster;
import com.melvovio.app.utils.StringUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import account.UserSession;
import database.DataStore;

/** Fetches the chat messages of the user's conversations in the current event that are newer than the stored ones. */
public class ChatSync {

    /** Blocking: call it off the main thread. */
    public static synchronized void syncMessages(Context context) {
        // Without a context or a current event there is nothing to key the request on, so the
        // method returns before touching the database or the network.
        String eventId = EventSession.getInstance().getEventId();
        if (context == null || StringUtils.isEmpty(eventId))
            return;
        DataStore.setup(context);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", eventId));
        params.add(new BasicNameValuePair("registrantid", UserSession.getUserId(context)));
        // Sends the newest stored timetoken as the lower bound, or "0" when none is stored.
        params.add(new BasicNameValuePair("since", latestTimetoken(eventId)));
        String answer = HttpPoster.post(ApiUrls.getApiUrl("chat/messages"), params, context);
        // A null answer ends the run silently, and the stored messages stay as they were.
        if (answer == null)
            return;
        try {
            JSONArray messages = new JSONObject(answer).optJSONArray("messages");
            // A null or missing array skips the loop. A malformed entry throws out of the loop,
            // but the messages stored before it are kept.
            for (int i = 0; messages != null && i < messages.length(); i++)
                store(messages.getJSONObject(i), eventId, UserSession.getUserId(context));
        } catch (Exception e) {
            Log.e("ChatSync", "bad answer: " + e.getMessage());
        }
    }

    private static String latestTimetoken(String eventId) {
        // The cast orders timetokens as numbers, not as text. As text, "9" would sort above "10"
        // and the lower bound would go backwards.
        String latest = DataStore.queryFirst("messages", "eventid = ? ORDER BY CAST(timetoken AS INTEGER) DESC",
                new String[]{eventId}).get("timetoken");
        return latest == null ? "0" : latest;
    }

    /** Stores one message (replacing a stored one with its id); the user's own messages count as read. */
    public static void store(JSONObject message, String eventId, String userId) {
        String id = message.optString("id");
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("conversationid", message.optString("conversationid"));
        // optString falls back to the event being synced when the message carries no eventid.
        values.put("eventid", message.optString("eventid", eventId));
        values.put("senderid", message.optString("senderid"));
        values.put("message", message.optString("message"));
        values.put("timetoken", message.optString("timetoken"));
        // Existing rows are updated without a "read" value, so a read flag set on this device
        // survives a later sync of the same message.
        if (DataStore.count("messages", "id", id) > 0) {
            DataStore.update("messages", values, "id = ?", new String[]{id});
        } else {
            // Only new rows get a read flag: "1" when the sender is the current user, otherwise
            // "0".
            values.put("read", message.optString("senderid").equals(userId) ? "1" : "0");
            DataStore.insert("messages", values);
        }
    }
}
