/*
 * Tests the speaker's answer screen, opened with the QaTestSupport helpers after signing in. In
 * the first test, ben opens the question from the list and sees the send item and both avatars. He
 * then sends twice: the first send, while the server row points at another event, must fail and
 * leave the screen open. The second, after the row is restored, must finish the screen and mark
 * the question answered on the server and locally. The other two tests open the screen from an
 * intent carrying the speaker role: a question that arrives late must still leave the answer field
 * enabled, and an attendee must not be able to answer.
 */
package com.melvovio.app.question;

import static com.melvovio.app.question.QaTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.LauncherUtils;
import com.melvovio.app300000914.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URLDecoder;

import app.question.AnswerFragment;
import database.DataStore;
import server.Server;

/** The speaker opens a question sent to him from his list and answers it; others can't answer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class AnswerTest {
    /**
     * Matched as a substring of row and label text.
     */
    private static final String QUESTION = "Which tools would you recommend";

    @Test
    public void speakerAnswersAQuestionSentToHim() throws Exception {
        Context app = signIn("ben@example.com", "orange42");
        // The asker (registrant 503) and the speaker (701) both get an image URL, so both avatars
        // can load as bitmaps.
        ContentValues photo = new ContentValues();
        photo.put("imageurl", "http://127.0.0.1:18080/images/anna.png");
        DataStore.update("registrant", photo, "id = ?", new String[]{"503"});
        DataStore.update("speakers", photo, "id = ?", new String[]{"701"});
        BaseActivity listScreen = open(LauncherUtils.createIntent(app, "2003"));
        RecyclerView list = listScreen.findViewById(R.id.recycle_view_questions);
        // The list fills later; row() returns null until a row containing the text is bound.
        waitFor(() -> row(list, QUESTION) != null);

        row(list, QUESTION).performClick();
        BaseActivity answerScreen = openNext(listScreen);
        AnswerFragment answer = screen(answerScreen);
        assertTrue(texts(answerScreen.findViewById(R.id.tv_question_to_speaker)).contains(QUESTION));
        Menu menu = menu(answer);
        // ben sees this item, unlike the attendee in the last test.
        assertTrue(menu.findItem(9012).isVisible());
        ImageView asker = answerScreen.findViewById(R.id.rounded_image_attendee);
        ImageView speaker = answerScreen.findViewById(R.id.rounded_image_speaker);
        // Images arrive later; a BitmapDrawable on both views means both downloads were decoded.
        waitFor(() -> asker.getDrawable() instanceof BitmapDrawable && speaker.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, asker.getVisibility());
        assertEquals(View.VISIBLE, speaker.getVisibility());

        // the server no longer finds the question: the send fails with its text, the next one goes out anew
        JSONObject onServer = stored("9002");
        onServer.put("eventid", "1002");
        ((EditText) answerScreen.findViewById(R.id.edit_text_answer)).setText("A notebook.");
        answer.onOptionsItemSelected(menu.findItem(9012));
        // The screen stays open after the failure, so the second send reuses the same fragment and
        // menu.
        waitFor(() -> texts(answerScreen.getWindow().getDecorView()).contains("no longer exists"));
        onServer.put("eventid", EVENT);
        ((EditText) answerScreen.findViewById(R.id.edit_text_answer)).setText("Start with a notebook and one shared sheet.");
        answer.onOptionsItemSelected(menu.findItem(9012));
        waitFor(answerScreen::isFinishing);
        assertTrue(answerScreen.isFinishing());
        assertEquals("1", stored("9002").getString("question_isanswered"));
        // The server keeps the answer URL-encoded, hence the decode.
        assertEquals("Start with a notebook and one shared sheet.",
                URLDecoder.decode(stored("9002").getString("question_answer"), "UTF-8"));
        assertEquals("1", DataStore.findItem("question", "id", "9002").get("question_isanswered"));
    }

    @Test
    public void theSpeakerCanTypeAnAnswerToAQuestionFetchedFromANotification() throws Exception {
        signIn("ben@example.com", "orange42");
        Intent intent = speakerAnswerIntent("9003");
        // The key is spelled as the app reads it.
        intent.putExtra("FROM_NOIFICATION", true);
        BaseActivity answerScreen;
        synchronized (Server.start().store) { // the question comes after the screen has built its menu
            // open runs while this thread holds the store's monitor, so any code that synchronizes
            // on the same store object waits until the screen has been created.
            answerScreen = open(intent);
        }
        waitFor(() -> texts(answerScreen.findViewById(R.id.tv_question_to_speaker)).contains("hardest lesson"));
        // One more idle so work queued after the text appears runs before the check.
        idle();
        assertTrue(answerScreen.findViewById(R.id.edit_text_answer).isEnabled());
    }

    @Test
    public void anAttendeeGivenTheSpeakerRoleCannotAnswer() throws Exception {
        signIn("anna@example.com", "summit2026");
        Intent intent = speakerAnswerIntent("9001");
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("id", "9001");
        row.put("eventid", EVENT);
        row.put("question_speakerid", "701");
        row.put("question_isanswered", "0");
        row.put("question_description", "How do you keep data private when sharing it across teams?");
        // The question is put into the local table by hand for the screen to show; anna is an
        // attendee, so the speaker role in the intent alone must not allow answering.
        DataStore.insert("question", row);
        BaseActivity answerScreen = open(intent);
        AnswerFragment answer = screen(answerScreen);
        assertFalse(menu(answer).findItem(9012).isVisible());
        assertFalse(answerScreen.findViewById(R.id.edit_text_answer).isEnabled());
    }

    /** The intent that opens the answer screen for the question, in the speaker role. */
    private static Intent speakerAnswerIntent(String questionId) {
        Intent intent = new Intent();
        // clazz names the fragment the activity shows; the role is passed as "speaker" whatever
        // the signed-in user's own role.
        intent.putExtra("clazz", "app.question.AnswerFragment");
        intent.putExtra("questionid", questionId);
        intent.putExtra("eventid", EVENT);
        intent.putExtra("registrant_role", "speaker");
        return intent;
    }
}
