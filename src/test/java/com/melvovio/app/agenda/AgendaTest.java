/*
 * Robolectric tests of the agenda screen. Before each test the setup clears the server's store,
 * logs in, loads event 1001 through ApiClient and makes it the current event. It then opens
 * launcher item 2001 into a BaseActivity and keeps its AgendaFragment. The page and sessions
 * helpers read the rows each pager page would show, by binding every adapter position.
 * chooseFilter picks an option from the filter dialog by its localized text. The tests cover day
 * and personal-agenda pages, toggling a session on and off against the server, the timeline and
 * its group filters, the filters' results, search, and the refresh after a session detail returns.
 */
package com.melvovio.app.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.modules.agenda.AgendaFragment;
import com.melvovio.app.modules.agenda.SessionListFragment;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.LauncherUtils;
import com.melvovio.app300000914.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import database.DataStore;
import localization.Localizer;
import server.Server;
import session.SessionManager;

/** The agenda, opened from the event's home (module 107) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest {
    /**
     * The in-process server. Its store holds the tables the app's calls read and write.
     */
    private Server server;
    private BaseActivity screen;
    private AgendaFragment agenda;

    @Before
    public void openAgenda() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = Server.start();
        // Clearing the store keeps rows that a test added, such as personal-agenda entries, out of
        // the next test.
        server.store.reset();
        // The event load needs a logged-in user, so the login is started with the hashed password
        // before getEvent is called with the same hash.
        String hash = SessionManager.hashPassword(context, "summit2026");
        SessionManager.startLogin(context, "anna@example.com", hash, true, true);
        String url = context.getString(R.string.base_api_url) + "getEvent?appid=300000914&eventid=1001"
                + "&login=anna@example.com&passhash=" + hash;
        // Asserting Continue makes sure the event's data is in DataStore before the screen that
        // reads it is built.
        assertEquals(ApiClient.ApiResult.Continue, new ApiClient(context).loadEvent(url, "1001"));
        EventSession.getInstance().setEventId(context, "1001");
        open();
    }

    /**
     * Builds the screen from DataStore as it is now. A test that changes the stored data calls it
     * again to get a new screen.
     */
    private void open() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // openLauncher starts an activity from the plain host. That intent is taken from the
        // host's shadow and used to build the BaseActivity that holds the agenda.
        LauncherUtils.openLauncher(home, "2001");
        screen = Robolectric.buildActivity(BaseActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        agenda = (AgendaFragment) screen.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        assertNotNull(agenda);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (running the main looper) until the condition holds, for at most ~5 s. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Each of up to 250 rounds advances the main looper's clock by 20 ms and sleeps 20 ms of
        // real time, so background work such as server calls can post its results. The helper
        // returns quietly on timeout, and the next assertion reports the failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The texts of the rows a page shows: session titles, and headers as "# header". */
    private List<String> page(int position) {
        // Runs pending main-thread work first, so adapter updates from a finished request are
        // visible.
        idle();
        List<String> texts = new ArrayList<>();
        for (Fragment f : agenda.getChildFragmentManager().getFragments()) {
            View view = f.getView();
            // The page is matched by its view's index among the ViewPager's children. Only pages
            // whose view exists can be read; any other position gives an empty list.
            if (f instanceof SessionListFragment && view != null
                    && ((ViewPager) agenda.getView().findViewById(R.id.pager)).indexOfChild((View) view) == position) {
                RecyclerView list = view.findViewById(R.id.session_list);
                RecyclerView.Adapter adapter = list.getAdapter();
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    // A fresh holder is created and bound for every position, so rows that are off
                    // screen are read as well.
                    RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                    adapter.bindViewHolder(holder, i);
                    View row = holder.itemView;
                    TextView title = row.findViewById(R.id.session_title);
                    // Rows without a session title are day headers. Their item view is itself a
                    // TextView, and they get the "# " prefix.
                    texts.add(title != null ? title.getText().toString() : "# " + ((TextView) row).getText());
                }
            }
        }
        return texts;
    }

    /**
     * Keeps only session titles by dropping rows that start with "# ".
     */
    private static List<String> sessions(List<String> rows) {
        List<String> titles = new ArrayList<>();
        for (String row : rows) {
            if (!row.startsWith("# ")) {
                titles.add(row);
            }
        }
        return titles;
    }

    private void chooseFilter(String key) {
        // Menu item 8911 opens the filter dialog, and the latest dialog is the one it shows.
        agenda.onOptionsItemSelected(new RoboMenuItem(8911));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = dialog.getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (Localizer.getString(key).equals(options.getAdapter().getItem(i))) {
                options.performItemClick(options.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        // Failing here with the key makes a missing or renamed option obvious.
        throw new AssertionError("no filter option " + key);
    }

    @Test
    public void listsSessionsByDayAndASessionAddedShowsInMyAgenda() throws Exception {
        // Page 0 lists every session under day headers. Page 1 lists only the user's own agenda,
        // which holds one session at the start.
        List<String> all = page(0);
        assertEquals(List.of("Opening keynote", "Data pipelines workshop", "Designing event apps", "Closing keynote"),
                sessions(all));
        assertTrue(all.contains("# Thursday 17 December 2026"));
        assertEquals(List.of("Opening keynote"), sessions(page(1)));

        // The first child fragment is page 0's session list.
        Fragment sessionsPage = agenda.getChildFragmentManager().getFragments().get(0);
        RecyclerView list = sessionsPage.getView().findViewById(R.id.session_list);
        // View type 1 is the session row. The holder is bound to the index from the row list,
        // which counts headers the same way the adapter does.
        RecyclerView.ViewHolder closing = list.getAdapter().createViewHolder(list, 1);
        list.getAdapter().bindViewHolder(closing, all.indexOf("Closing keynote"));
        closing.itemView.findViewById(R.id.session_agenda_toggle).performClick();
        // The toggle's request finishes off the main thread, so the test waits until page 1 shows
        // two sessions.
        waitFor(() -> sessions(page(1)).size() == 2);

        assertEquals(List.of("Opening keynote", "Closing keynote"), sessions(page(1)));
        // The server now holds two agenda rows for registrant 501: the initial one and the one
        // just added.
        assertEquals(2, server.store.where("myagenda", "registrantid", "501").size());

        // the redrawn row removes it again
        list.getAdapter().bindViewHolder(closing, all.indexOf("Closing keynote"));
        View toggle = closing.itemView.findViewById(R.id.session_agenda_toggle);
        assertTrue(toggle.isEnabled());
        toggle.performClick();
        waitFor(() -> sessions(page(1)).size() == 1);
        assertEquals(1, server.store.where("myagenda", "registrantid", "501").size());
    }

    @Test
    public void theTimelineMarksTheSelectedDayWithoutCoveringItsText() {
        chooseFilter("session_action_timeline");
        RecyclerView days = agenda.getView().findViewById(R.id.calendarView);
        days.getChildAt(1).performClick();
        idle();
        // its text (white) stays on the bar: the marker is no fill (the selected colour is white too)
        assertNotEquals(PixelFormat.OPAQUE, days.getChildAt(1).getBackground().getOpacity());
        // The day that is not selected has no background at all.
        assertNull(days.getChildAt(0).getBackground());
    }

    @Test
    public void aTapBesideAGroupsBoxSelectsTheGroupAgain() {
        chooseFilter("session_action_timeline");
        // This text opens the list of session groups, each row with a checkbox.
        agenda.getView().findViewById(R.id.text_view_filter_time_line).performClick();
        idle();
        RecyclerView groups = agenda.getView().findViewById(R.id.recycle_view_filters);
        ((CheckBox) groups.getChildAt(0).findViewById(R.id.check_box_session_group)).performClick();
        idle();
        assertFalse(((CheckBox) groups.getChildAt(0).findViewById(R.id.check_box_session_group)).isChecked());
        // Tapping the row outside its checkbox checks the group again.
        groups.getChildAt(0).performClick();
        idle();
        assertTrue(((CheckBox) groups.getChildAt(0).findViewById(R.id.check_box_session_group)).isChecked());
    }

    @Test
    public void theTimelineOfMyAgendaAloneRunsFromItsFirstDayToItsLast() throws Exception {
        // Switches the agenda settings to show the personal agenda.
        ContentValues settings = new ContentValues();
        settings.put("displaytype", "myagenda");
        DataStore.update("agendasettings", settings);
        // Removes meeting sessions from the local table, so only regular sessions count for the
        // timeline.
        DataStore.getDatabase().delete("sessions", "meeting = '1'", null);
        ContentValues session = new ContentValues();
        session.put("id", "906");
        session.put("eventid", "1001");
        session.put("name", "Welcome drinks");
        session.put("meeting", "0");
        session.put("startdate", "2026-12-16 18:00:00");
        session.put("enddate", "2026-12-16 19:00:00");
        session.put("starttime", "18:00");
        session.put("endtime", "19:00");
        // Adds a session on the day before the event's first session day. The server row below
        // puts it into user 501's agenda next to the opening keynote.
        DataStore.insert("sessions", session);
        server.store.insert("myagenda", new org.json.JSONObject().put("sessionid", "906").put("registrantid", "501")
                .put("eventid", "1001"));
        // The screen is reopened so it reads the changed settings and sessions.
        open();
        chooseFilter("session_action_timeline");
        RecyclerView days = agenda.getView().findViewById(R.id.calendarView);
        // The user's sessions fall on two consecutive days, so the timeline has exactly two day
        // entries.
        assertEquals(2, days.getAdapter().getItemCount()); // 16 and 17 December
    }

    @Test
    public void filtersNarrowTheSessionsAsTheirQueriesSay() {
        chooseFilter("session_action_location");
        // the first location by sort order is the main hall
        assertEquals(List.of("Opening keynote", "Designing event apps", "Closing keynote"), sessions(page(0)));

        chooseFilter("session_action_track");
        // Choosing the track filter replaces the location filter, and only the workshop remains.
        assertEquals(List.of("Data pipelines workshop"), sessions(page(0)));

        chooseFilter("session_action_alfabetical");
        // The alphabetical option sorts the titles by name instead of by start time.
        assertEquals(List.of("Closing keynote", "Data pipelines workshop", "Designing event apps", "Opening keynote"),
                sessions(page(0)));

        chooseFilter("session_action_timeline");
        // today when the event has sessions today, else its first day with sessions
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        // The expected list depends on the real date. On either of the two later session days only
        // that day's session shows; on any other day the first day's two sessions show.
        assertEquals(today.equals("2026-12-18") ? List.of("Designing event apps")
                : today.equals("2026-12-19") ? List.of("Closing keynote")
                : List.of("Opening keynote", "Data pipelines workshop"), sessions(page(0)));
    }

    @Test
    public void searchNarrowsTheSessionsAndAnEmptyResultShowsNoContent() {
        // Menu item 8912 starts the search screen for a result. Its intent is used to build that
        // screen here.
        agenda.onOptionsItemSelected(new RoboMenuItem(8912));
        Intent search = shadowOf(screen).getNextStartedActivityForResult().intent;
        BaseActivity searchScreen = Robolectric.buildActivity(BaseActivity.class, search).setup().get();
        idle();
        SessionListFragment fragment =
                (SessionListFragment) searchScreen.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        View view = fragment.getView();
        RecyclerView list = view.findViewById(R.id.session_list);

        ((EditText) view.findViewById(R.id.session_search)).setText("keynote");
        idle();
        // The search for "keynote" matches two sessions on different days, so the list has two day
        // headers and two sessions.
        assertEquals(4, list.getAdapter().getItemCount()); // two days, one keynote each
        assertEquals(View.GONE, view.findViewById(R.id.session_no_content).getVisibility());

        ((EditText) view.findViewById(R.id.session_search)).setText("no such session");
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view.findViewById(R.id.session_no_content).getVisibility());
        // The result intent marks that a search ran, for the agenda to act on when it returns.
        assertTrue(shadowOf(searchScreen).getResultIntent().getBooleanExtra("AGENDA_KEY_SEARCH", false));
    }

    @Test
    public void aSessionDetailResultRefreshesThePages() {
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("sessionid", "903");
        row.put("registrantid", "501");
        // The agenda row is written only to the local database, so the refreshed pages can show it
        // only by reading DataStore again.
        DataStore.insert("myagenda", row);

        // Result code 6989 with the refresh extra is what a session detail returns. onResume then
        // reloads the pages.
        agenda.onActivityResult(0, 6989, new Intent().putExtra("AGENDA_KEY_REFRESH_DATA", true));
        agenda.onResume();

        // Session 903 now appears in the personal agenda after the opening keynote.
        assertEquals(List.of("Opening keynote", "Designing event apps"), sessions(page(1)));
    }
}
