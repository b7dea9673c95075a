/*
 * Checks voting on the row of question 9001. A like raises its Like count by one, a dislike then
 * replaces the like, and a second dislike withdraws it, with the server's stored counts compared
 * along the way. The starting counts are read from the server first, so each expected label is
 * relative to whatever the seed holds.
 */
package com.melvovio.app.question;

import static com.melvovio.app.question.QaTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.LauncherUtils;
import com.melvovio.app300000914.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Liking and disliking a question in the list: the server counts the vote and the row shows the counts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class VoteTest {
    /**
     * Text that finds question 9001's row; row() matches part of a text.
     */
    private static final String QUESTION = "private when sharing";

    @Test
    public void likeAndDislikeChangeTheCounts() throws Exception {
        Context app = signIn("anna@example.com", "summit2026");
        BaseActivity activity = open(LauncherUtils.createIntent(app, "2003"));
        RecyclerView list = activity.findViewById(R.id.recycle_view_questions);
        waitFor(() -> row(list, QUESTION) != null);
        // Baselines taken before any vote, so the test does not depend on the seed's numbers.
        int likes = stored("9001").getInt("like_count");
        int dislikes = stored("9001").getInt("dislike_count");

        click(list, R.id.btn_row_like);
        waitFor(() -> label(list, R.id.btn_row_like).equals("Like (" + (likes + 1) + ")"));
        assertEquals("Like (" + (likes + 1) + ")", label(list, R.id.btn_row_like));

        // a dislike replaces the like
        click(list, R.id.btn_row_dislike);
        waitFor(() -> label(list, R.id.btn_row_dislike).equals("Dislike (" + (dislikes + 1) + ")"));
        // Like back at its baseline shows that the dislike replaced the like and was not added
        // alongside it.
        assertEquals("Like (" + likes + ")", label(list, R.id.btn_row_like));
        assertEquals(dislikes + 1, stored("9001").getInt("dislike_count"));

        // A dislike on a question already disliked withdraws it, so the label returns to the
        // baseline.
        click(list, R.id.btn_row_dislike);
        waitFor(() -> label(list, R.id.btn_row_dislike).equals("Dislike (" + dislikes + ")"));
        assertEquals("Dislike (" + dislikes + ")", label(list, R.id.btn_row_dislike));
        // After the like was replaced and the dislike withdrawn, the server's like count is back
        // at the baseline.
        assertTrue(stored("9001").getInt("like_count") == likes);
    }

    private static void click(RecyclerView list, int button) {
        // Throws a NullPointerException if the row is not shown.
        row(list, QUESTION).findViewById(button).performClick();
    }

    private static String label(RecyclerView list, int button) {
        View row = row(list, QUESTION);
        // Gives an empty text while the row is missing, which keeps waitFor conditions false
        // instead of throwing.
        return row == null ? "" : ((TextView) row.findViewById(button)).getText().toString();
    }
}
