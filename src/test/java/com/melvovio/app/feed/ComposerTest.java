/*
 * Robolectric tests drive the post composer from two places: the feed and a post's detail screen.
 * Both run against the Server that FeedTestSupport.signIn starts. sendFrom is the shared step: it
 * picks up the composer the caller started for a result, types and sends, waits for the composer
 * to finish, and then hands its result back so the caller refreshes its list. Each test sets the
 * server field and resets the store before use, and resetStore resets it again after the test so
 * inserted posts and comments do not change seed counts elsewhere.
 */
package com.melvovio.app.feed;

import static com.melvovio.app.feed.FeedTestSupport.open;
import static com.melvovio.app.feed.FeedTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app300000914.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ComposerTest {
    private Server server;

    /** The screen the caller started for result, run to its end with the text sent; its result goes back. */
    private static BaseActivity sendFrom(BaseActivity caller, String text) throws Exception {
        // This consumes the caller's pending for-result start, so the tap that opens the composer
        // must come first; with nothing pending the call returns null and reading .intent throws.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        // The composer is built from the very intent the caller started, so it receives the
        // caller's extras.
        BaseActivity composer = Robolectric.buildActivity(BaseActivity.class, started).setup().get();
        ((EditText) composer.findViewById(R.id.et_feed_text)).setText(text);
        composer.findViewById(R.id.btn_feed_send).performClick();
        // Sending completes in the background; waitFor pumps the main looper until the composer
        // has called finish().
        waitFor(composer::isFinishing);
        // Robolectric does not pass results between activities that were built separately, so the
        // composer's result code and data are delivered to the caller here, which triggers the
        // caller's onActivityResult handling.
        shadowOf(caller).receiveResult(started, shadowOf(composer).getResultCode(), shadowOf(composer).getResultIntent());
        return composer;
    }

    /**
     * This runs after every test and needs the test to have assigned server; if signIn failed
     * before that, it throws here as well.
     */
    @After
    public void resetStore() {
        server.store.reset();
    }

    /** A post typed in the feed's composer is stored and shows at the top of the feed. */
    @Test
    public void newPostShowsAtTopOfFeed() throws Exception {
        server = FeedTestSupport.signIn(true);
        // Resetting to the seed makes the first page hold exactly 10 posts, which the waits below
        // depend on.
        server.store.reset();
        BaseActivity feed = open(ActivityNavigator.ACTIVITY_FEED, new Bundle());
        RecyclerView posts = feed.findViewById(R.id.rv_posts);
        // Ten is one full page, so 10 items means the first load has arrived.
        waitFor(() -> posts.getAdapter() != null && posts.getAdapter().getItemCount() == 10);
        feed.findViewById(R.id.tv_post).performClick();
        sendFrom(feed, "Coffee & cake at 15:00 #summit");

        // 501 is the signed-in seed attendee, so the stored post belongs to the user who typed it.
        assertEquals("501", server.store.where("feed_posts", "PostText", "Coffee & cake at 15:00 #summit")
                .get(0).optString("RegistrantId"));
        // The count goes from 10 to 11 because the returned result adds the new post to the list.
        waitFor(() -> posts.getAdapter().getItemCount() == 11);
        // Robolectric binds no rows until the list has been measured and laid out; the tall 20000
        // px height ensures position 0 is bound, so findViewHolderForAdapterPosition does not
        // return null.
        posts.measure(0, 0);
        posts.layout(0, 0, 1000, 20000);
        RecyclerView.ViewHolder top = posts.findViewHolderForAdapterPosition(0);
        assertEquals("Coffee & cake at 15:00 #summit",
                ((TextView) top.itemView.findViewById(R.id.tv_post_text)).getText().toString());
    }

    /** From a post's detail, a comment sent in the composer is stored and listed; liked-by lists the likers. */
    @Test
    public void commentAndLikedByFromPostDetail() throws Exception {
        server = FeedTestSupport.signIn(true);
        server.store.reset();
        Bundle extras = new Bundle();
        // KEY_EXTRA_DATA carries the post id; in the seed, p2 has two comments.
        extras.putString("KEY_EXTRA_DATA", "p2");
        BaseActivity detail = open(ActivityNavigator.POST_DETAIL, extras);
        RecyclerView comments = detail.findViewById(R.id.rv_comments);
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getItemCount() == 2);

        detail.findViewById(R.id.view_reply).performClick();
        sendFrom(detail, "See you there");
        // The new comment brings p2 from 2 to 3 comments, and the store, the list and the reply
        // counter must all show that 3.
        assertEquals(3, server.store.where("feed_comments", "PostId", "p2").size());
        assertEquals(3, comments.getAdapter().getItemCount());
        assertEquals("3", ((TextView) detail.findViewById(R.id.tv_reply)).getText().toString());

        detail.findViewById(R.id.tv_like_detail).performClick();
        // The liked-by screen is built straight from the started intent, and no result is sent
        // back from it.
        Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
        ListView likers = Robolectric.buildActivity(BaseActivity.class, started).setup().get()
                .findViewById(R.id.lv_liked_by);
        waitFor(() -> likers.getAdapter() != null);
        assertEquals(2, likers.getAdapter().getCount());
        // The two likers must appear in exactly this order, as the screen receives them from the
        // server.
        assertEquals("Cleo Dumont", likers.getAdapter().getItem(0));
        assertEquals("Anna Berg", likers.getAdapter().getItem(1));
    }
}
