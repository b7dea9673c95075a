/*
 * Tests moderation on the question list. A question is posted to the server, the signed-in user is
 * made a moderator in the local table, and the list is opened. Switching moderation on through the
 * menu reloads the list and reveals each row's moderation controls. Approving relabels the button
 * and updates the server status; marking the question asked shows a confirmation and removes the
 * row.
 */
package com.melvovio.app.question;

import static com.melvovio.app.question.QaTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.modules.askaquestion.QuestionListFragment;
import com.melvovio.app.utils.LauncherUtils;
import com.melvovio.app300000914.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import database.DataStore;
import server.Server;

/** A moderator switches moderation on from the menu, approves a question and marks it asked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ModerationTest {
    private static final String TEXT = "Could the moderator pass this on?";

    @Test
    public void moderatorApprovesAndMarksAsked() throws Exception {
        Context app = signIn("anna@example.com", "summit2026");
        ContentValues moderator = new ContentValues();
        moderator.put("reg_roles", "moderator");
        // Gives the signed-in user, registrant 501, the moderator role in the local table.
        DataStore.update("registrant", moderator, "id = ?", new String[]{"501"});
        // Posted to the server first, form-encoded with spaces as '+', so the list fetches it when
        // it loads.
        QuestionListTest.post("question/ask", "eventid=1001&anonymous=0&description=" + TEXT.replace(' ', '+'));

        BaseActivity activity = open(LauncherUtils.createIntent(app, "2003"));
        RecyclerView list = activity.findViewById(R.id.recycle_view_questions);
        waitFor(() -> row(list, TEXT) != null);
        // The row's moderation controls stay hidden until moderation is switched on.
        assertEquals(View.GONE, row(list, TEXT).findViewById(R.id.layout_row_moderation).getVisibility());

        QuestionListFragment screen = questionList(activity);
        screen.onOptionsItemSelected(menu(screen).findItem(2363));
        // building the menu on the shown page reloads the list from the server: wait for its rows
        waitFor(() -> row(list, TEXT) != null);
        assertEquals(View.VISIBLE, row(list, TEXT).findViewById(R.id.layout_row_moderation).getVisibility());
        // Approving updates the server row and relabels the button "Unapprove".
        row(list, TEXT).findViewById(R.id.btn_row_approve).performClick();
        waitFor(() -> texts(row(list, TEXT)).contains("Approved"));
        assertEquals("Unapprove", ((TextView) row(list, TEXT).findViewById(R.id.btn_row_approve)).getText().toString());
        JSONObject stored = Server.start().store.find("question", "question_description", TEXT);
        assertEquals("approved", stored.getString("question_questionstatus"));

        row(list, TEXT).findViewById(R.id.btn_row_asked).performClick();
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("marked as asked"));
        // The status is read again from the same server object found before, with no new lookup.
        assertEquals("asked", stored.optString("question_questionstatus"));
        // An asked question leaves the list, while the confirmation text stays on screen.
        assertNull(row(list, TEXT));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("marked as asked"));
    }
}
