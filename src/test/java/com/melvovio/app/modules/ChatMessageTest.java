/*
 * Tests ChatMessageView in its sent and received layouts. bind inflates a layout and fills it
 * through bindMessage, then through the sender, text and time setters. side reports which parent
 * edge the bubble wrapper is aligned to. Messages of type "0" whose text starts with "path:"
 * become links. A known launcher id shows its label in text_bold, hides the plain text and opens
 * its module on click. An unknown id shows a no-access text, and a path with no launcher still
 * shows text_bold.
 */
package com.melvovio.app.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.feed.FeedTestSupport;
import com.melvovio.app.modules.pubnub.views.ChatMessageView;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app300000914.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A chat message bound with sender, text and time; own and others' messages told apart; a link message opens its module. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {

    /**
     * bindMessage runs first with type "1", and the setters after it then set the sender, text and
     * time shown.
     */
    private static ChatMessageView bind(FragmentActivity activity, int layout, String sender, String message) {
        ChatMessageView view = (ChatMessageView) LayoutInflater.from(activity).inflate(layout, null);
        view.bindMessage(activity, "1", message, false);
        view.setSender(sender);
        view.setText(message);
        // The time is given as seconds with a fraction. The assertion below expects it formatted
        // from 1765000000500 ms, which is 1765000000.5 × 1000.
        view.setTime("1765000000.5");
        return view;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int side(View view) {
        // getRules() is indexed by rule verb, and a nonzero entry at ALIGN_PARENT_RIGHT means the
        // rule is set. Any other case is reported as left.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.findViewById(R.id.wrapper).getLayoutParams();
        return params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0 ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT;
    }

    @Test
    public void ownAndOthersMessagesAndALinkMessage() throws Exception {
        FeedTestSupport.signIn(true);
        // A plain FragmentActivity is enough to host the views and record the activities they
        // start.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        ChatMessageView own = bind(activity, R.layout.chat_message_sent, "Anna Berg", "See you at the keynote");
        ChatMessageView other = bind(activity, R.layout.chat_message_received, "Ben Claes", "Sure, www.example.com");
        assertEquals("Anna Berg", text(own, R.id.sender));
        assertEquals("See you at the keynote", text(own, R.id.text));
        assertEquals(TimeFormatter.format(1765000000500L), text(own, R.id.timestamp));
        assertEquals("Sure, www.example.com", text(other, R.id.text));
        // Own messages must align right and others left, and the two wrappers must not share a
        // background drawable state.
        assertEquals(RelativeLayout.ALIGN_PARENT_RIGHT, side(own));
        assertEquals(RelativeLayout.ALIGN_PARENT_LEFT, side(other));
        assertNotEquals(own.findViewById(R.id.wrapper).getBackground().getConstantState(),
                other.findViewById(R.id.wrapper).getBackground().getConstantState());

        ChatMessageView link = (ChatMessageView) LayoutInflater.from(activity).inflate(R.layout.chat_message_received, null);
        // Type "0" with a path to launcher 2004 binds the view as a link. Its label goes into
        // text_bold, the text view is hidden, and a click starts the module screen with the
        // fragment class in the clazz extra.
        link.bindMessage(activity, "0", "path:loopdevents://launcher/2004", false);
        assertEquals("Leaderboard", text(link, R.id.text_bold));
        assertEquals(View.GONE, link.findViewById(R.id.text).getVisibility());
        link.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("app.leaderboard.LeaderboardFragment", opened.getStringExtra("clazz"));

        ChatMessageView unknown = (ChatMessageView) LayoutInflater.from(activity).inflate(R.layout.chat_message_received, null);
        // A launcher id that does not exist still binds, showing the no-access text instead of a
        // label.
        unknown.bindMessage(activity, "0", "path:loopdevents://launcher/9999", false);
        assertEquals("You have no access to this item.", text(unknown, R.id.text_bold));
        // a message without a type shows the label in the layouts' own text_bold
        for (int layout : new int[]{R.layout.chat_message_received, R.layout.chat_message_sent}) {
            ChatMessageView untyped = (ChatMessageView) LayoutInflater.from(activity).inflate(layout, null);
            // A path without a launcher part must leave text_bold visible in both layouts.
            untyped.bindMessage(activity, "0", "path:nowhere", false);
            assertEquals(View.VISIBLE, untyped.findViewById(R.id.text_bold).getVisibility());
        }
        // and a row without text_bold binds it without failing
        new ChatMessageView(activity, null).bindMessage(activity, "0", "path:nowhere", false);
    }
}
