/*
 * Tests asking a question from the question list. The first test taps the "type your question" row
 * and opens the ask screen from the recorded intent while the list is paused. It sends padded text
 * and checks the server row. Then it hands the list a RESULT_OK, resumes it and waits for the new
 * question to appear. The second test opens the ask screen directly and sends only spaces. It
 * expects an error text, no new server row and no loader 10001.
 */
package com.melvovio.app.question;

import static com.melvovio.app.question.QaTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.LauncherUtils;
import com.melvovio.app300000914.R;

import org.json.JSONObject;

import java.net.URLEncoder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.question.AddQuestionFragment;
import server.Server;

/** Asking from the list's "type your question" row: sent, stored by the server, shown in the list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class AskQuestionTest {

    @Test
    public void askedQuestionIsSentAndShowsInTheList() throws Exception {
        Context app = signIn("anna@example.com", "summit2026");
        // The controller is kept so the list can be paused and resumed around the ask screen.
        ActivityController<BaseActivity> listController = start(LauncherUtils.createIntent(app, "2003"));
        BaseActivity listScreen = listController.get();
        RecyclerView list = listScreen.findViewById(R.id.recycle_view_questions);
        waitFor(() -> list.getAdapter().getItemCount() > 0);

        listScreen.findViewById(R.id.rel_type_question).performClick();
        // The tap only records the started intent; the ask screen is opened from it by hand.
        Intent askIntent = shadowOf(listScreen).getNextStartedActivity();
        // Paused while the ask screen is in front, as a real return to the list would find it.
        listController.pause();
        BaseActivity askScreen = open(askIntent);
        AddQuestionFragment ask = screen(askScreen);
        ((EditText) askScreen.findViewById(R.id.tv_question)).setText("  Where can I find the workshop room?  ");
        ask.onOptionsItemSelected(menu(ask).findItem(Menu.FIRST + 8999));
        waitFor(askScreen::isFinishing);
        assertTrue(askScreen.isFinishing());

        // the app sends the text URL-encoded, as it reads it back
        JSONObject sent = Server.start().store.find("question", "question_description",
                URLEncoder.encode("Where can I find the workshop room?", "UTF-8"));
        assertNotNull(sent);
        assertEquals("501", sent.getString("question_registrantid"));
        assertEquals("0", sent.getString("question_anonymous"));

        // The list receives its RESULT_OK before resuming, in the same order as a return from the
        // ask screen.
        shadowOf(listScreen).receiveResult(askIntent, Activity.RESULT_OK, null);
        listController.resume();
        waitFor(() -> row(list, "workshop room") != null);
        assertNotNull(row(list, "workshop room"));
    }

    @Test
    public void emptyQuestionIsRefusedAndNotSent() throws Exception {
        Context app = signIn("anna@example.com", "summit2026");
        Intent intent = new Intent();
        intent.putExtra("clazz", "app.question.AddQuestionFragment");
        intent.putExtra("eventid", EVENT);
        // Anonymous asking; an empty text must be refused all the same.
        intent.putExtra("anonymous", true);
        BaseActivity askScreen = open(intent);
        AddQuestionFragment ask = screen(askScreen);
        // The server row count is taken before the attempt, so the check does not depend on how
        // many questions are seeded.
        int before = Server.start().store.rows("question").size();

        ((EditText) askScreen.findViewById(R.id.tv_question)).setText("   ");
        ask.onOptionsItemSelected(menu(ask).findItem(Menu.FIRST + 8999));
        idle();
        assertTrue(texts(askScreen.getWindow().getDecorView()).contains("Please type a question."));
        // Real sleeping plus an idle gives any background send time to reach the server if one had
        // started.
        Thread.sleep(300);
        idle();
        assertEquals(before, Server.start().store.rows("question").size());
        assertNull(askScreen.getSupportLoaderManager().getLoader(10001));
    }
}
