/*
 * Tests of the Q&A list opened from launcher 2003. They cover the order and local storage of
 * loaded questions, the sort dialog, a notification intent that narrows the list to one question,
 * the new-content badge fed by polling, the offline refresh message and a moderated speaker's
 * view. Each test signs in afresh and waits for texts in the list, since loads finish later than
 * the calls that start them.
 */
package com.melvovio.app.question;

import static com.melvovio.app.question.QaTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.modules.askaquestion.QuestionListFragment;
import com.melvovio.app.utils.LauncherUtils;
import com.melvovio.app300000914.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import database.DataStore;

/** The question list opened from the event's home (the Q&A launcher) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class QuestionListTest {

    @Test
    public void listsNewestFirstThenByPopularityAndKeepsThemLocally() throws Exception {
        Context app = signIn("anna@example.com", "summit2026");
        BaseActivity activity = open(LauncherUtils.createIntent(app, "2003"));
        RecyclerView list = activity.findViewById(R.id.recycle_view_questions);
        // Waits for the row expected last, so the whole first page has been drawn before the order
        // is read.
        waitFor(() -> row(list, "Will the slides be shared") != null);

        String shown = texts(list);
        // Positions in the joined text follow the children's order, so a lower index means an
        // earlier row.
        assertTrue(shown, shown.indexOf("How early should a venue") < shown.indexOf("hardest lesson"));
        assertTrue(shown, shown.indexOf("hardest lesson") < shown.indexOf("Will the slides"));
        assertTrue(shown.contains("Anonymous"));
        // The loaded question is also kept in the app's local DataStore, together with the event
        // it belongs to.
        assertEquals("1001", DataStore.findItem("question", "id", "9004").get("eventid"));

        QuestionListFragment screen = questionList(activity);
        // The item opens an AlertDialog with a list; idle lets it appear, so that getLatestDialog
        // returns it.
        screen.onOptionsItemSelected(menu(screen).findItem(2361));
        idle();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 is the dialog's first choice; the order expected afterwards is the popular
        // one described below.
        sort.getListView().performItemClick(null, 0, 0);
        // Both conditions are needed, because "Will the slides" is already shown before the
        // re-sort; only the new relative order shows that the sort has been applied.
        waitFor(() -> texts(list).indexOf("Will the slides") > 0
                && texts(list).indexOf("private when sharing") < texts(list).indexOf("Will the slides"));
        shown = texts(list);
        // popular: unanswered first (3 likes before 0), the answered one last
        assertTrue(shown, shown.indexOf("private when sharing") < shown.indexOf("hardest lesson"));
        assertTrue(shown, shown.indexOf("hardest lesson") < shown.indexOf("Will the slides"));
    }

    @Test
    public void fromANotificationShowsOnlyThatQuestion() throws Exception {
        Context app = signIn("anna@example.com", "summit2026");
        Intent intent = LauncherUtils.createIntent(app, "2003");
        // With these extras the list is narrowed to question 9003 alone, which the count of 1
        // below confirms.
        intent.putExtra("questionid", "9003");
        intent.putExtra("FROM_NOIFICATION", true);
        BaseActivity activity = open(intent);
        RecyclerView list = activity.findViewById(R.id.recycle_view_questions);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(row(list, "hardest lesson"));
    }

    @Test
    public void newQuestionsWaitBehindTheBadgeAndOfflineRefreshSaysSo() throws Exception {
        Context app = signIn("anna@example.com", "summit2026");
        BaseActivity activity = open(LauncherUtils.createIntent(app, "2003"));
        RecyclerView list = activity.findViewById(R.id.recycle_view_questions);
        waitFor(() -> row(list, "Will the slides") != null);
        // "latest" polls for new questions (the event's autorefresh is on)
        QuestionListFragment screen = questionList(activity);
        screen.onOptionsItemSelected(menu(screen).findItem(2361));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Waits for the list reloaded in the chosen order before the badge is checked.
        waitFor(() -> row(list, "Will the slides") != null);
        View badge = activity.findViewById(R.id.new_content_badge);
        // Nothing new has arrived yet, so the badge starts hidden.
        assertEquals(View.GONE, badge.getVisibility());

        // Posts a question straight to the server, outside the app, so the running list can only
        // learn of it by polling.
        post("question/ask", "eventid=1001&anonymous=0&description=Is+there+a+recording%3F");
        // the list polls every 10 s: the new question waits behind the badge
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // Two waits give up to 13.6 s of looper time (2 × 400 × 17 ms), which is more than the 10
        // s poll interval; one wait alone covers only 6.8 s.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The new question is held back until the badge is tapped.
        assertTrue(row(list, "Is there a recording?") == null);

        badge.performClick();
        waitFor(() -> row(list, "Is there a recording?") != null);
        assertNotNull(row(list, "Is there a recording?"));

        // The finally block puts the connection back even when an assertion fails.
        setOnline(false);
        try {
            SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
            // The refresh listener is read from SwipeRefreshLayout's private mListener field and
            // called directly, as a swipe would. This ties the test to that field's name in the
            // library.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            idle();
            // While offline, the refresh stops at once and the message appears somewhere in the
            // window, not necessarily in the list.
            assertFalse(swipe.isRefreshing());
            assertTrue(texts(activity.getWindow().getDecorView()).contains("You are offline"));
        } finally {
            setOnline(true);
        }
    }

    @Test
    public void aSpeakerUnderOneStepModerationSeesNoNewQuestions() throws Exception {
        // A second account, whose view of the list differs under one-step moderation.
        Context app = signIn("ben@example.com", "orange42");
        BaseActivity activity = open(LauncherUtils.createIntent(app, "2003"));
        RecyclerView list = activity.findViewById(R.id.recycle_view_questions);
        menu(questionList(activity)); // building the menu on the shown page reloads the list
        waitFor(() -> row(list, "Will the slides") != null);
        assertNotNull(row(list, "Which tools"));
        assertNull(row(list, "hardest lesson")); // still "new"
    }

    /**
     * Sends a URL-encoded form to the replacement server's gateway and fails the test unless it
     * answers 200; the answer body is not read.
     */
    static void post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/gateway/call/1.5/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }
}
