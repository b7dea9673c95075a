/*
 * Checks LauncherListLeft, the event home, against event data loaded through ApiClient from a
 * local server. loadEvent, which DeepLinkTest also calls, starts the server, requests getEvent for
 * event 1001 and makes 1001 the session's current event. openHome runs it before each test, builds
 * the home and takes the first launcher's auto-started intent off the queue, so the tests see only
 * the intents they cause themselves. The tests then check list order, what a tap starts, and how
 * the options menu changes as languages are added.
 */
package com.melvovio.app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.modules.launcher.LauncherListLeft;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.EventLauncher;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app300000914.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import database.DataStore;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The event's home: the launchers getEvent stored, in order, hidden ones left out; a tap opens the module's screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherHomeTest {

    static void loadEvent(Context context) throws Exception {
        // Started on every call, which means once for each test through openHome.
        server.Server.start(18080);
        // The password is sent as passhash, its SHA-256 digest written as 64 lowercase hex digits.
        // The signum 1 keeps the number non-negative, and %064x restores leading zeros that
        // BigInteger drops, so a digest starting with byte 0x0f prints as 0f rather than f.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("summit2026".getBytes(StandardCharsets.UTF_8));
        String url = context.getString(R.string.base_api_url) + "getEvent?appid=300000914&eventid=1001"
                + "&login=anna@example.com&passhash=" + String.format("%064x", new BigInteger(1, hash));
        // Any ApiResult other than Continue fails the test here, before a home is built on missing
        // data.
        assertEquals(ApiClient.ApiResult.Continue, new ApiClient(context).loadEvent(url, "1001"));
        EventSession.getInstance().setEventId(context, "1001");
    }

    private LauncherListLeft home;
    private ListView list;

    @Before
    public void openHome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        loadEvent(context);
        Intent intent = EventLauncher.createLauncherIntent(context, "launcherlistleft", "1001")
                .putExtra("type", "eventid").putExtra("typeid", "1001");
        home = Robolectric.buildActivity(LauncherListLeft.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = home.findViewById(android.R.id.list);
        // the first launcher opens by itself at the start
        Intent first = shadowOf(home).getNextStartedActivity();
        assertEquals("com.melvovio.app.modules.agenda.AgendaFragment", first.getStringExtra("clazz"));
        assertEquals("2001", first.getStringExtra("launcherid"));
    }

    @Test
    public void listsTheLaunchersInOrderAndATapOpensTheModuleInBaseActivity() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((FeedItem) list.getItemAtPosition(i)).getString("title"));
        }
        // Six launchers come back in stored order with hidden ones absent, so list positions
        // follow this order; position 2 is Q&A.
        assertEquals(Arrays.asList("Agenda", "Activity feed", "Q&A", "Leaderboard", "Gallery", "Floor plan"), titles);
        assertEquals("Agenda", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());

        // Tapping Q&A, launcher 2003, yields an intent for BaseActivity carrying the fragment
        // class, the launcher id and the event id.
        shadowOf(list).performItemClick(2);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("com.melvovio.app.modules.askaquestion.QuestionPagerFragment", opened.getStringExtra("clazz"));
        assertEquals("2003", opened.getStringExtra("launcherid"));
        assertEquals("1001", opened.getStringExtra("eventid"));

        // Starting BaseActivity with that same intent checks the receiving side: the clazz extra
        // becomes the fragment in contentbox1 and the launcher title becomes the activity title.
        BaseActivity screen = Robolectric.buildActivity(BaseActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = screen.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        assertEquals("com.melvovio.app.modules.askaquestion.QuestionPagerFragment", shown.getClass().getName());
        assertEquals("Q&A", screen.getTitle().toString());
    }

    @Test
    public void aModuleWithoutAScreenOpensNothingAndSettingsShowWithSeveralLanguages() {
        // Position 5 is Floor plan, whose module has no screen, so nothing is started and the home
        // stays open.
        shadowOf(list).performItemClick(5);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());

        // Each check builds a new RoboMenu and calls onCreateOptionsMenu again, because item 415
        // is added only when the menu is created: it is absent at first and appears once en and fr
        // are stored in the languages table.
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(415));
        for (String id : new String[]{"en", "fr"}) {
            ContentValues language = new ContentValues();
            language.put("id", id);
            DataStore.insert("languages", language);
        }
        menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(415));
    }
}
