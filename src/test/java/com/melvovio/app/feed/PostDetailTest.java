/*
 * UI tests of the post detail screen, which openPost opens with a post id. They check the
 * comments, like toggling and the result sent back to the feed, the login prompt when logged out,
 * comment reports, loading the next comment page, and a post without SourceType. Tests that change
 * the server's store reset it in a finally block, so other tests still see the seed counts.
 */
package com.melvovio.app.feed;

import static com.melvovio.app.feed.FeedTestSupport.open;
import static com.melvovio.app.feed.FeedTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.modules.activityFeed1.ActivityFeedRepository;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app300000914.R;

import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {

    /**
     * The post id goes under KEY_EXTRA_DATA, as the navigator passes it.
     */
    private static BaseActivity openPost(String postId) {
        Bundle extras = new Bundle();
        extras.putString("KEY_EXTRA_DATA", postId);
        return open(ActivityNavigator.POST_DETAIL, extras);
    }

    /** The post shows with its comments; a like toggles on the server and goes back to the feed as the result. */
    @Test
    public void postWithCommentsLikeAndResult() throws Exception {
        FeedTestSupport.signIn(true);
        BaseActivity activity = openPost("p2");
        RecyclerView comments = activity.findViewById(R.id.rv_comments);
        // In the seed, p2 has two comments, so a count of 2 means they have loaded.
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getItemCount() == 2);
        assertEquals("Ben Claes", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        TextView likes = activity.findViewById(R.id.tv_like);
        String before = likes.getText().toString();

        // Anna liked p2 in the seed: the tap takes her like back
        activity.findViewById(R.id.view_like).performClick();
        // The expected count is the displayed one minus 1; for example, a display of "5" must
        // become "4".
        String after = String.valueOf(Integer.parseInt(before) - 1);
        waitFor(() -> after.equals(likes.getText().toString()));

        // Pressing back finishes the screen with RESULT_OK; the result names the updated post and
        // carries the new count and "0" for not liked.
        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("KEY_UPDATE_POST", result.getStringExtra("type"));
        assertEquals(after, result.getStringExtra("KEY_LIKE_COUNT"));
        assertEquals("0", result.getStringExtra("KEY_POST_LIKED_BY_USER"));

        // the next read shows the stored state
        BaseActivity again = openPost("p2");
        TextView likesAgain = again.findViewById(R.id.tv_like);
        waitFor(() -> after.equals(likesAgain.getText().toString()));
    }

    /** Liking needs a login: without one the login prompt shows and nothing is sent. */
    @Test
    public void likeWithoutLoginPromptsAndSendsNothing() throws Exception {
        FeedTestSupport.signIn(false);
        BaseActivity activity = openPost("p11");
        TextView likes = activity.findViewById(R.id.tv_like);
        // The test waits for the like count to be filled in; otherwise before would be read as
        // empty.
        waitFor(() -> likes.getText().length() > 0);
        String before = likes.getText().toString();
        activity.findViewById(R.id.view_like).performClick();
        // A showing dialog after the tap is the login prompt.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Reading the post straight from the server shows that its like count is unchanged.
        assertEquals(before, new ActivityFeedRepository().fetchPost(activity, "p11").get("LikeCount"));
    }

    /** Reporting a comment asks for a reason and stores the report for that comment. */
    @Test
    public void reportCommentIsStored() throws Exception {
        Server server = FeedTestSupport.signIn(true);
        BaseActivity activity = openPost("p3");
        RecyclerView comments = activity.findViewById(R.id.rv_comments);
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getItemCount() == 1);
        // Measuring and laying out the list binds the row at position 0, so its report icon can be
        // clicked.
        comments.measure(0, 0);
        comments.layout(0, 0, 1000, 2000);
        comments.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.image_view_show_report_dialog_comments).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reason 0 is stored as "Spam".
        dialog.getListView().performItemClick(null, 0, 0);
        // The report is sent in the background, so the test waits for a stored row for comment c3.
        waitFor(() -> !server.store.where("feed_reports", "commentid", "c3").isEmpty());
        assertEquals("Spam", server.store.where("feed_reports", "commentid", "c3").get(0).optString("reason"));
    }

    /** Scrolling the comments to their end adds the next page below the first one. */
    @Test
    public void nextCommentPageIsAppended() throws Exception {
        Server server = FeedTestSupport.signIn(true);
        try {
            // Copies of one of p2's comments, each with a new id, raise p2 from 2 to 25 comments.
            JSONObject first = server.store.find("feed_comments", "PostId", "p2");
            for (int i = 0; i < 23; i++) {
                server.store.insert("feed_comments", new JSONObject(first.toString()).put("CommentId", "x" + i));
            }
            BaseActivity activity = openPost("p2");
            RecyclerView comments = activity.findViewById(R.id.rv_comments);
            // The first page shows 20 comments.
            waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getItemCount() == 20);
            // An exact 480×300 size makes the 20 rows overflow the list, so it can scroll;
            // measure(0, 0) would not limit its height.
            comments.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            comments.layout(0, 0, 480, 300);
            long now = SystemClock.uptimeMillis();
            // A synthetic drag goes down near the bottom, moves up past the touch slop, then far
            // up and releases, which scrolls the list to its end and triggers the next page load.
            comments.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 290, 0));
            comments.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
            comments.dispatchTouchEvent(MotionEvent.obtain(now, now + 15, MotionEvent.ACTION_MOVE, 200, -20000, 0));
            comments.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 200, -20000, 0));
            waitFor(() -> comments.getAdapter().getItemCount() != 20);
            // 20 plus the remaining 5 gives 25, showing the new page was added to the first one
            // and did not replace it.
            assertEquals(25, comments.getAdapter().getItemCount());
        } finally {
            // Resetting removes the 23 inserted comments, even when an assertion fails.
            server.store.reset();
        }
    }

    /** A post without a source shows its like and reply counts as an app post does. */
    @Test
    public void postWithoutSourceShowsCounts() throws Exception {
        Server server = FeedTestSupport.signIn(true);
        try {
            // SourceType is dropped from p3's row in the store; the reset in finally restores the
            // seed.
            server.store.find("feed_posts", "PostId", "p3").remove("SourceType");
            BaseActivity activity = openPost("p3");
            TextView replies = activity.findViewById(R.id.tv_reply);
            waitFor(() -> replies.getText().length() > 0);
            // In the seed, p3 has one comment.
            assertEquals("1", replies.getText().toString());
            assertTrue(activity.findViewById(R.id.view_like).isEnabled());
            assertTrue(activity.findViewById(R.id.view_reply).isEnabled());
        } finally {
            server.store.reset();
        }
    }
}
