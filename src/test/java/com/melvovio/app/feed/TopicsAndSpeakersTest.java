/*
 * Two UI tests of the subscription screens. Each lays out a RecyclerView, taps a row, and waits
 * until the server's store holds the new subscription or follow row. subscribed looks for a
 * subscription row belonging to the signed-in attendee 501.
 */
package com.melvovio.app.feed;

import static com.melvovio.app.feed.FeedTestSupport.open;
import static com.melvovio.app.feed.FeedTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.modules.activityFeed1.SpeakerSelectFragment;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app300000914.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import localization.Localizer;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class TopicsAndSpeakersTest {

    /** Select topics lists the event's topics; a tap subscribes on the server. */
    @Test
    public void topicTapSubscribes() throws Exception {
        Server server = FeedTestSupport.signIn(true);
        BaseActivity activity = open(ActivityNavigator.SELECT_TOPICS, new Bundle());
        RecyclerView topics = activity.findViewById(R.id.rv_topics);
        // The event has three topics, so a count of 3 means the list has loaded.
        waitFor(() -> topics.getAdapter() != null && topics.getAdapter().getItemCount() == 3);
        // Measuring and laying out the list binds its rows, so findViewHolderForAdapterPosition
        // returns holders for them.
        topics.measure(0, 0);
        topics.layout(0, 0, 1000, 2000);
        // Workshops (t3): Anna has no subscription yet
        TextView row = topics.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tv_topic);
        assertEquals("Workshops", row.getText().toString());
        ((android.view.View) row.getParent()).performClick();
        // The subscription is sent in the background, so the test waits for its row to appear.
        waitFor(() -> subscribed(server, "t3"));
    }

    /**
     * Matches any subscription row for the topic whose registrantid is 501, the signed-in
     * attendee.
     */
    private static boolean subscribed(Server server, String topicId) {
        return server.store.where("feed_subscriptions", "topicid", topicId).stream()
                .anyMatch(row -> "501".equals(row.optString("registrantid")));
    }

    /** Select speakers shows the grid with each speaker's follow state; a tap follows on the server. */
    @Test
    public void speakerTapFollows() throws Exception {
        Server server = FeedTestSupport.signIn(true);
        // This screen is opened by its fragment class name, which open puts in "clazz".
        BaseActivity activity = open(SpeakerSelectFragment.class.getName(), new Bundle());
        RecyclerView speakers = activity.findViewById(R.id.rv_speaker);
        waitFor(() -> speakers.getAdapter() != null && speakers.getAdapter().getItemCount() == 3);
        speakers.measure(0, 0);
        speakers.layout(0, 0, 1000, 3000);
        // The speaker at position 1 is already followed, so its button shows the localized
        // unfollow label; using Localizer keeps the check independent of the language.
        TextView dana = speakers.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_status);
        String unfollow = Localizer.getString("activityfeed_action_unfollow");
        assertEquals(unfollow, dana.getText().toString());
        // The speaker at position 0 is not followed yet; a tap must store exactly one follow row
        // for speaker 701 and switch the label to unfollow.
        TextView ben = speakers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_status);
        ben.performClick();
        waitFor(() -> server.store.where("feed_follows", "speakerid", "701").size() == 1);
        // The view holder is looked up again on each check because rebinding can replace the one
        // found earlier.
        waitFor(() -> unfollow.equals(((TextView) speakers.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tv_status)).getText().toString()));
    }
}
