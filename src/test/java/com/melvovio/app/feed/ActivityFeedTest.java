package com.melvovio.app.feed;

import static com.melvovio.app.feed.FeedTestSupport.open;
import static com.melvovio.app.feed.FeedTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.modules.activityFeed1.ActivityFeedFragment2;
import com.melvovio.app.modules.activityFeed1.ActivityFeedRepository;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app300000914.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ActivityFeedTest {

    /** The text of a view in a shown row, or null while the row is not laid out. */
    private static String rowText(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /** The feed lists the newest page with topics and polls, pages on scroll, and a row's like is stored. */
    @Test
    public void feedListsPagesAndLikes() throws Exception {
        FeedTestSupport.signIn(true);
        BaseActivity activity = open(ActivityNavigator.ACTIVITY_FEED, new Bundle());
        RecyclerView posts = activity.findViewById(R.id.rv_posts);
        RecyclerView topics = activity.findViewById(R.id.rv_topic);
        waitFor(() -> posts.getAdapter() != null && posts.getAdapter().getItemCount() == 10
                && topics.getAdapter() != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_view) instanceof ActivityFeedFragment2);
        // General, the subscribed "Keynotes", then the entry that opens topic selection
        assertEquals(3, topics.getAdapter().getItemCount());
        posts.measure(0, 0);
        posts.layout(0, 0, 1000, 20000);
        assertTrue(rowText(posts, 0, R.id.tv_post_text).startsWith("Day two starts"));
        // the event has a polls module (gallery 110): the strip shows its one active poll
        RecyclerView polls = activity.findViewById(R.id.recycle_view_poll);
        waitFor(() -> polls.getAdapter() != null && polls.getAdapter().getItemCount() == 1);

        NestedScrollView scroller = activity.findViewById(R.id.scroller);
        scroller.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        scroller.layout(0, 0, 480, 800);
        scroller.scrollTo(0, 100000);
        // the feed sends facebook off (p10): 11 posts in all
        waitFor(() -> posts.getAdapter().getItemCount() == 11);

        // p12 (newest, nobody liked it): a tap on its like is stored for Anna and shown
        posts.layout(0, 0, 1000, 20000);
        posts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.view_like).performClick();
        waitFor(() -> "1".equals(rowText(posts, 0, R.id.tv_like)));
        assertEquals("1", new ActivityFeedRepository().fetchPost(RuntimeEnvironment.getApplication(), "p12").get("Like"));
    }

    /** A hashtag feed shows only the posts holding the tag, without the add-post entry. */
    @Test
    public void hashtagFeedShowsTaggedPosts() throws Exception {
        FeedTestSupport.signIn(true);
        Bundle extras = new Bundle();
        extras.putString("type", "KEY_SOURCE_HASHTAG");
        extras.putString("KEY_EXTRA_DATA", "summit");
        BaseActivity activity = open(ActivityFeedFragment2.class.getName(), extras);
        RecyclerView posts = activity.findViewById(R.id.rv_posts);
        waitFor(() -> posts.getAdapter() != null && posts.getAdapter().getItemCount() == 5);
        assertEquals(View.GONE, activity.findViewById(R.id.view_add_post).getVisibility());
    }

    /** A post without a source keeps its like button, as an app post does. */
    @Test
    public void postWithoutSourceKeepsLike() throws Exception {
        Server server = FeedTestSupport.signIn(true);
        try {
            server.store.find("feed_posts", "PostId", "p12").remove("SourceType");
            BaseActivity activity = open(ActivityNavigator.ACTIVITY_FEED, new Bundle());
            RecyclerView posts = activity.findViewById(R.id.rv_posts);
            waitFor(() -> posts.getAdapter() != null && posts.getAdapter().getItemCount() == 10);
            posts.measure(0, 0);
            posts.layout(0, 0, 1000, 20000);
            View like = posts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.view_like);
            assertEquals(View.VISIBLE, like.getVisibility());
            assertTrue(like.isEnabled());
        } finally {
            server.store.reset();
        }
    }
}
