package messaging;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app.utils.DeepLinkParser;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.LauncherUtils;
import com.melvovio.app300000914.R;

import database.DataStore;

/** Reads what a chat/inbox message shows: plain text, or a "path:" link to a launcher or an event of the app. */
public class MessageParser {

    public static class MessageInfo {
        /** The attendee may not open what the message links to (a hidden launcher). */
        public boolean restricted;
        /** "text" for a plain message, the linked launcher's module type id, "event", or null when the link resolves to nothing. */
        public String type;
        public String title;
        public String text;
        public String imageUrl;
        public int iconResId;

        public MessageInfo(FragmentActivity activity, String isRead, String message) {
            if (!message.startsWith("path:")) {
                type = "text";
                text = message;
                iconResId = R.drawable.icon_chat;
                return;
            }
            iconResId = R.drawable.icon_activity_news;
            ActivityNavigator.Destination destination = DeepLinkParser.parse(activity, message.substring("path:".length()));
            if (destination == null) {
                return;
            }
            if (DeepLinkParser.TYPE_LAUNCHER.equals(destination.type)) {
                FeedItem launcher = DataStore.findItem("launchers", "id", destination.id);
                type = launcher.getOrDefault("moduletypeid", "");
                title = launcher.get("title");
                imageUrl = launcher.get("icon");
                restricted = LauncherUtils.isHidden(launcher);
            } else {
                FeedItem event = DataStore.findItem("events", "id", destination.id);
                type = DeepLinkParser.TYPE_EVENT;
                title = event.get("name");
                imageUrl = event.get("eventlogo");
            }
        }
    }
}
