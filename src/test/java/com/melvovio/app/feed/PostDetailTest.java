package com.melvovio.app.feed;

import static com.melvovio.app.feed.FeedTestSupport.open;
import static com.melvovio.app.feed.FeedTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.modules.activityFeed1.ActivityFeedRepository;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app300000914.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {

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
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getItemCount() == 2);
        assertEquals("Ben Claes", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        TextView likes = activity.findViewById(R.id.tv_like);
        String before = likes.getText().toString();

        // Anna liked p2 in the seed: the tap takes her like back
        activity.findViewById(R.id.view_like).performClick();
        String after = String.valueOf(Integer.parseInt(before) - 1);
        waitFor(() -> after.equals(likes.getText().toString()));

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
        waitFor(() -> likes.getText().length() > 0);
        String before = likes.getText().toString();
        activity.findViewById(R.id.view_like).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(before, new ActivityFeedRepository().fetchPost(activity, "p11").get("LikeCount"));
    }

    /** Reporting a comment asks for a reason and stores the report for that comment. */
    @Test
    public void reportCommentIsStored() throws Exception {
        Server server = FeedTestSupport.signIn(true);
        BaseActivity activity = openPost("p3");
        RecyclerView comments = activity.findViewById(R.id.rv_comments);
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getItemCount() == 1);
        comments.measure(0, 0);
        comments.layout(0, 0, 1000, 2000);
        comments.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.image_view_show_report_dialog_comments).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        waitFor(() -> !server.store.where("feed_reports", "commentid", "c3").isEmpty());
        assertEquals("Spam", server.store.where("feed_reports", "commentid", "c3").get(0).optString("reason"));
    }
}
