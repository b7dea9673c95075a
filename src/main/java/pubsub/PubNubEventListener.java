/*
 * Handles events from the chat channels. message parses each PubNub message as JSON and fills in
 * the conversation id, id, timetoken and sender from the result when the payload lacks them. It
 * stores the message through ChatSync.store under its conversation's event, then may post its text
 * to RxHelper's stream. status only logs. The other callbacks do nothing.
 */
package pubsub;

import android.content.Context;
import android.util.Log;

import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.RxHelper;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult;
import com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult;
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;

import org.json.JSONObject;

import account.UserSession;
import database.DataStore;
import messaging.PushService;
import sync.ChatSync;

/**
 * Listens to the event's chat channels (one channel per conversation, named by its id). An incoming chat message
 * is stored in messages; one from someone else, in an unmuted conversation that is not the open one, is also
 * handed to the user through RxHelper.
 */
public class PubNubEventListener extends SubscribeCallback {

    private final Context context;

    public PubNubEventListener(Context context) {
        this.context = context;
    }

    @Override
    public void status(PubNub pubnub, PNStatus status) {
        Log.d("PubNub", "status " + status.getCategory());
    }

    @Override
    public void message(PubNub pubnub, PNMessageResult result) {
        try {
            JSONObject message = new JSONObject(result.getMessage().toString());
            // The payload's conversationid wins; otherwise the channel name is used, as each
            // channel is named by its conversation id. Writing it back means the stored message
            // always carries it.
            String conversationId = message.optString("conversationid", result.getChannel());
            message.put("conversationid", conversationId);
            // A message without an id gets its timetoken as id, so both fields then hold the same
            // string.
            if (!message.has("id"))
                message.put("id", String.valueOf(result.getTimetoken()));
            if (!message.has("timetoken"))
                message.put("timetoken", String.valueOf(result.getTimetoken()));
            if (!message.has("senderid") && result.getPublisher() != null)
                message.put("senderid", result.getPublisher());

            // The stored conversation row gives the event the message is filed under ("" when it
            // has no eventid), the muted flag, and through has("id") whether the conversation is
            // known at all.
            FeedItem conversation = DataStore.findItem("conversation", "id", conversationId);
            // Without a context the user id is "", so a message that has no senderid then counts
            // as the user's own and is not posted.
            String userId = context == null ? "" : UserSession.getUserId(context);
            ChatSync.store(message, conversation.getOrDefault("eventid", ""), userId);

            boolean fromMe = message.optString("senderid").equals(userId);
            boolean open = conversationId.equals(PushService.conversationId);
            // A missing muted field counts as "0", so the message is posted. Any other value, such
            // as "1", suppresses the post, but the message has already been stored.
            if (!fromMe && !open && conversation.has("id") && conversation.getOrDefault("muted", "0").equals("0"))
                RxHelper.MessageStream.get().post(message.optString("message"));
        } catch (Exception e) {
            // Malformed JSON and failures while storing both end here: the message is logged and
            // dropped, not retried.
            Log.e("PubNub", "message not stored: " + e.getMessage());
        }
    }

    /**
     * The remaining callbacks are required by SubscribeCallback. Presence, signals, metadata,
     * membership, message actions and file events are ignored.
     */
    @Override
    public void presence(PubNub pubnub, PNPresenceEventResult presence) {
    }

    @Override
    public void signal(PubNub pubnub, PNSignalResult signal) {
    }

    @Override
    public void uuid(PubNub pubnub, PNUUIDMetadataResult result) {
    }

    @Override
    public void channel(PubNub pubnub, PNChannelMetadataResult result) {
    }

    @Override
    public void membership(PubNub pubnub, PNMembershipResult result) {
    }

    @Override
    public void messageAction(PubNub pubnub, PNMessageActionResult result) {
    }

    @Override
    public void file(PubNub pubnub, PNFileEventResult result) {
    }
}
