/*
 * Signs in, opens the Q&A list, waits for it to fill, and then selects menu item 2362 on the list
 * page. It checks that the screen which opens explains Like and Dislike and has no Moderate entry.
 */
package com.melvovio.app.question;

import static com.melvovio.app.question.QaTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.modules.askaquestion.QuestionListFragment;
import com.melvovio.app.utils.LauncherUtils;
import com.melvovio.app300000914.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The info screen from the list's menu explains the actions the event allows. */
@RunWith(RobolectricTestRunner.class)
public class QuestionInfoTest {

    @Test
    public void infoFromTheMenuExplainsLikesAndDislikes() throws Exception {
        Context app = signIn("anna@example.com", "summit2026");
        BaseActivity listScreen = open(LauncherUtils.createIntent(app, "2003"));
        RecyclerView list = listScreen.findViewById(R.id.recycle_view_questions);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        QuestionListFragment screen = questionList(listScreen);

        screen.onOptionsItemSelected(menu(screen).findItem(2362));
        BaseActivity info = openNext(listScreen);
        // texts collects only visible TextViews under contentbox1, so each phrase checked below
        // must actually be shown.
        String shown = texts(info.findViewById(R.id.contentbox1));
        // The collected text is the assertion message, so a failure prints what the screen showed.
        assertTrue(shown, shown.contains("Like: tap Like"));
        assertTrue(shown, shown.contains("Dislike: tap Dislike"));
        assertFalse(shown, shown.contains("Moderate:"));
    }
}
