/*
 * Tests the leaderboard screen for launcher 2004 against the points the server stores.
 * openLeaderboard opens it through FeedTestSupport. rowOf finds a list row by the RegistrantId of
 * the FeedItem kept as its tag. The tests check the three podium places, the 25-row list with the
 * signed-in registrant highlighted, taps that open attendee details, loading a further page by
 * dragging to the end, the empty state when fewer than four entries exist, and that a detached and
 * reattached fragment fills its list again.
 */
package com.melvovio.app.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.feed.FeedTestSupport;
import com.melvovio.app.login.LoginFlow;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app300000914.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import localization.Localizer;
import server.Server;

/** The leaderboard (module 104) against the replacement server's stored points. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    private static BaseActivity openLeaderboard() {
        Bundle extras = new Bundle();
        extras.putString("launcherid", "2004");
        return FeedTestSupport.open("app.leaderboard.LeaderboardFragment", extras);
    }

    private static String text(BaseActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only rows currently laid out as children are searched, so a registrant scrolled out of view
     * gives null.
     */
    private static View rowOf(RecyclerView list, String registrantId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getTag() instanceof FeedItem && registrantId.equals(((FeedItem) row.getTag()).get("RegistrantId"))) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void podiumListOwnRowAndTapOpensTheAttendee() throws Exception {
        FeedTestSupport.signIn(true);
        BaseActivity activity = openLeaderboard();
        // The board loads asynchronously, so each test waits until its view is visible before
        // reading it.
        FeedTestSupport.waitFor(() -> activity.findViewById(R.id.view_leader_board).getVisibility() == View.VISIBLE);

        assertEquals("Lotte Peeters", text(activity, R.id.tv_name1));
        assertEquals("980pt", text(activity, R.id.tv_point1));
        assertEquals("Jonas Janssens", text(activity, R.id.tv_name2));
        // The initials are upper-cased before comparing, so the test does not depend on how they
        // are cased on screen.
        assertEquals("EM", text(activity, R.id.tv_profile_initial3).toUpperCase());
        RecyclerView list = activity.findViewById(R.id.rv_leader);
        assertEquals(25, list.getAdapter().getItemCount());

        // Anna (rank 12) is the signed-in user: her row is highlighted, the others are white
        View own = rowOf(list, "501");
        assertNotNull(own);
        // Registrant 501, at rank 12, is the signed-in user and must get premiumCellBgColor as a
        // ColorDrawable background.
        assertEquals(Localizer.getColor("premiumCellBgColor"), ((ColorDrawable) own.getBackground()).getColor());
        assertEquals("12", ((TextView) own.findViewById(R.id.tv_rank)).getText().toString());

        own.performClick();
        // Tapping the row starts the attendee screen, named in clazz, with the registrant's id in
        // "id".
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityNavigator.SCREEN_ATTENDEE, detail.getStringExtra("clazz"));
        assertEquals("501", detail.getStringExtra("id"));

        // the podium's first place opens her name and company
        activity.findViewById(R.id.tv_profile_initial1).performClick();
        Intent first = shadowOf(activity).getNextStartedActivity();
        // The started intent is built into a real BaseActivity, and LoginFlow.texts gathers every
        // text under its window. The detail must show the first place's name and company.
        String shown = LoginFlow.texts(Robolectric.buildActivity(BaseActivity.class, first).setup().get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Lotte Peeters") && shown.contains("Fabrikam"));
    }

    @Test
    public void draggingToTheEndLoadsThePageAfterTheLastPosition() throws Exception {
        FeedTestSupport.signIn(true);
        BaseActivity activity = openLeaderboard();
        FeedTestSupport.waitFor(() -> activity.findViewById(R.id.view_leader_board).getVisibility() == View.VISIBLE);
        RecyclerView list = activity.findViewById(R.id.rv_leader);

        // The drag presses 5 px above the bottom edge and makes 40 moves of 200 px upward, 10 ms
        // apart. It lifts 8000 px above the bottom at 500 ms, matching 40 × 200.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, list.getHeight() - 5, 0));
        for (int i = 1; i <= 40; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, list.getHeight() - 5 - i * 200, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, list.getHeight() - 8000, 0));

        // the server answers the podium again and Positions 29 to 32
        FeedTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 4);
        // Once the new page has arrived, the list is measured and laid out again at its current
        // size so the new rows become children that rowOf can see.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertEquals("Lotte Peeters", text(activity, R.id.tv_name1));
        // Registrant 502 shows up in the new page, while the podium keeps the same first place.
        assertNotNull(rowOf(list, "502"));
    }

    @Test
    public void fewerThanFourEntriesShowTheInstruction() throws Exception {
        Server server = FeedTestSupport.signIn(true);
        // rows() is used as the store's live list, so trimming it changes what the server answers.
        // A copy is kept so the finally block can restore it for later tests.
        List<JSONObject> points = server.store.rows("leaderboard_points");
        List<JSONObject> kept = new ArrayList<>(points);
        try {
            synchronized (server.store) {
                // Only the first two entries remain. With fewer than four, the empty view and its
                // instruction are expected, the podium still shows second place, and the board
                // view is gone.
                points.subList(2, points.size()).clear();
            }
            BaseActivity activity = openLeaderboard();
            FeedTestSupport.waitFor(() -> activity.findViewById(R.id.view_empty).getVisibility() == View.VISIBLE);
            assertTrue(text(activity, R.id.tv_message).startsWith("Take part to collect points"));
            assertEquals("Jonas Janssens", text(activity, R.id.tv_name2));
            assertEquals(View.GONE, activity.findViewById(R.id.view_leader_board).getVisibility());
        } finally {
            synchronized (server.store) {
                points.clear();
                points.addAll(kept);
            }
        }
    }

    @Test
    public void aRecreatedViewShowsTheListAgain() throws Exception {
        FeedTestSupport.signIn(true);
        BaseActivity activity = openLeaderboard();
        FeedTestSupport.waitFor(() -> activity.findViewById(R.id.view_leader_board).getVisibility() == View.VISIBLE);
        Fragment board = activity.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        // Detaching and then attaching with commitNow recreates the fragment's view, and the new
        // list must get an adapter holding all 25 rows again.
        activity.getSupportFragmentManager().beginTransaction().detach(board).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(board).commitNow();
        RecyclerView list = board.getView().findViewById(R.id.rv_leader);
        FeedTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 25);
    }
}
