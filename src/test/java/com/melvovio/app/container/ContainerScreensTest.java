/*
 * Drives three container screens under Robolectric against one test server started for the whole
 * class. The lost-code test submits three addresses in turn on a single activity and tells the
 * outcomes apart by which dialog or toast is the latest one. The timeline test seeds events and a
 * user token into the server store and the session preferences before it builds the activity, then
 * checks the carousel, the month-grouped list, search and the click-through intent. The splash
 * test builds its activity twice, before and after switching resource qualifiers, and compares the
 * drawable resource each time.
 */
package com.melvovio.app.container;

import static com.melvovio.app.container.AccessCodeTest.dialogTexts;
import static com.melvovio.app.container.AccessCodeTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.loopdcontainer.LoopdContainerSplashActivity;
import com.melvovio.app.loopdcontainer.LoopdEventTimelineActivity;
import com.melvovio.app.loopdcontainer.LoopdLostAccessCodeActivity;
import com.melvovio.app.loopdcontainer.LoopdSplashActivity;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.Logger;
import com.melvovio.app300000914.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import localization.Localizer;
import server.Server;

/** Lost access code, the event timeline and the container splash. */
@RunWith(RobolectricTestRunner.class)
public class ContainerScreensTest {
    /**
     * Shared by every test in the class; the timeline test seeds its store so the activity it
     * builds has events to load.
     */
    private static Server server;

    /**
     * Runs once before any test, so all tests use the same server instance, and nothing in this
     * class clears rows inserted into its store.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = Server.start();
    }

    /**
     * The three cases share one activity and one pair of views, so they depend on this order; each
     * wait looks for a dialog other than the previous one, since the earlier dialog would
     * otherwise still satisfy the check.
     */
    @Test
    public void lostCodeIsSentNotFoundOrRefused() throws Exception {
        LoopdLostAccessCodeActivity activity = Robolectric.buildActivity(LoopdLostAccessCodeActivity.class).setup().get();
        EditText email = activity.findViewById(R.id.access_code_lost_email_input);
        View submit = activity.findViewById(R.id.access_code_lost_submit_button);

        email.setText("anna@example.com");
        submit.performClick();
        // The reply comes back asynchronously, so the test polls until a dialog exists instead of
        // asserting right after the click.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog sent = ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts(sent).contains(Localizer.getString("lostcode_label_email_sent")));
        sent.dismiss();

        email.setText("nobody@example.com");
        submit.performClick();
        // Comparing by identity with the first dialog makes the wait end only once a new dialog
        // has appeared.
        waitFor(() -> ShadowDialog.getLatestDialog() != sent);
        Dialog notFound = ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts(notFound).contains(Localizer.getString("lostcode_label_not_found")));
        notFound.dismiss();

        // an invalid address: the toast, and no request
        email.setText("not-an-address");
        submit.performClick();
        // The toast is read right after the click with no wait, so the address check is expected
        // to happen synchronously.
        assertEquals(Localizer.getString("general_alert_message_provide_valid_email"), ShadowToast.getTextOfLatestToast());
        assertTrue(email.isEnabled());
        // Sleeping and then draining the main looper gives any late reply time to show its dialog;
        // the latest dialog still being the not-found one shows that no new result arrived.
        Thread.sleep(200);
        shadowOf(activity.getMainLooper()).idle();
        assertSame(notFound, ShadowDialog.getLatestDialog());
    }

    @Test
    public void timelineListsTodayInCarouselAndTheRestByMonth() throws Exception {
        // The English locale keeps the stored dates in a fixed yyyy-MM-dd form whatever the device
        // locale is; the month header below uses the default locale because it is compared with
        // the list's own header.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar date = Calendar.getInstance();
        String today = day.format(date.getTime());
        // Adding 40 days always crosses into a later calendar month, since no month is longer than
        // 31 days, so the later events never share today's month.
        date.add(Calendar.DAY_OF_MONTH, 40);
        String later = day.format(date.getTime());
        String month = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(date.getTime());
        // Two events dated today go to the carousel, which is why its item count is expected to be
        // 2.
        server.store.insert("containerevents", new JSONObject().put("id", "9101").put("appid", "300000914")
                .put("name", "Today Forum").put("datefrom", today).put("dateto", today).put("venue", "Hall B"));
        server.store.insert("containerevents", new JSONObject().put("id", "9102").put("appid", "300000914")
                .put("name", "Today Workshop").put("datefrom", today).put("dateto", today).put("venue", "Room 2"));
        server.store.insert("containerevents", new JSONObject().put("id", "9103").put("appid", "300000914")
                .put("name", "Harbour Meetup").put("datefrom", later).put("dateto", later).put("venue", "Harbour Fair, Ghent"));
        // one event without an end date, one without any date
        server.store.insert("containerevents", new JSONObject().put("id", "9104").put("appid", "300000914")
                .put("name", "Open Studio").put("datefrom", later));
        server.store.insert("containerevents", new JSONObject().put("id", "9105").put("appid", "300000914")
                .put("name", "Date To Follow"));
        // The comma-separated eventids pick which seeded events this user sees; commit writes the
        // token synchronously, so it is stored under usertoken before the activity is built.
        server.store.insert("containerusers", new JSONObject().put("token", "token-timeline").put("eventids", "9101,9102,9103,9104,9105"));
        RuntimeEnvironment.getApplication().getSharedPreferences(Logger.sessionPrefs, Context.MODE_PRIVATE)
                .edit().putString("usertoken", "token-timeline").commit();

        LoopdEventTimelineActivity activity = Robolectric.buildActivity(LoopdEventTimelineActivity.class).setup().get();
        RecyclerView carousel = activity.findViewById(R.id.recyclerView);
        // With two items in the carousel, the page indicator is expected to be visible.
        assertEquals(2, carousel.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_pager_indicator).getVisibility());

        ListView list = activity.findViewById(R.id.listView);
        // Five entries: the month header at 0, the two events dated 40 days ahead at 1 and 2, and
        // the undated event at 4; neither of today's events appears in the list.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(month, list.getAdapter().getItem(0));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Harbour Meetup", ((TextView) row.findViewById(R.id.text)).getText().toString());
        assertEquals("Harbour Fair, Ghent", ((TextView) row.findViewById(R.id.location)).getText().toString());
        View openEnd = list.getAdapter().getView(2, null, list);
        // The open-ended event starts on the same day as the Harbour event, so its start-date text
        // matches; without an end date, its end-date view is gone.
        assertEquals(((TextView) row.findViewById(R.id.event_start_date)).getText().toString(), ((TextView) openEnd.findViewById(R.id.event_start_date)).getText().toString());
        assertEquals(View.GONE, openEnd.findViewById(R.id.event_end_date).getVisibility());
        View undated = list.getAdapter().getView(4, null, list);
        assertEquals("Date To Follow", ((TextView) undated.findViewById(R.id.text)).getText().toString());
        // An event with no dates at all renders an empty start-date text.
        assertEquals("", ((TextView) undated.findViewById(R.id.event_start_date)).getText().toString());

        // search by address, then open the match
        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.search);
        ((SearchView) search.getActionView()).setQuery("ghent", false);
        // "ghent" matches only through the venue "Harbour Fair, Ghent", and only if case is
        // ignored; the filtered list holds no header, because its single entry at 0 is the event
        // itself as a FeedItem.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Harbour Meetup", ((FeedItem) list.getAdapter().getItem(0)).get("name"));
        // Position 0 in the filtered adapter resolves to the matched event, not to the month
        // header that sat at 0 before filtering, so the intent carries id 9103.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoopdSplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("9103", splash.getStringExtra("eventid"));
    }

    @Test
    public void containerSplashShowsPhoneOrTabletImageAndFinishes() {
        // Setup alone is enough for the activity to finish itself; isFinishing is true without
        // advancing the looper.
        LoopdContainerSplashActivity phone = Robolectric.buildActivity(LoopdContainerSplashActivity.class).setup().get();
        assertTrue(phone.isFinishing());
        assertEquals(R.drawable.splash, shadowOf(((ImageView) phone.findViewById(R.id.splash)).getDrawable()).getCreatedFromResId());

        // Adds the extra-large screen and landscape qualifiers, so the next activity built
        // resolves the tablet landscape drawable instead of the phone one.
        RuntimeEnvironment.setQualifiers("+xlarge-land");
        LoopdContainerSplashActivity tablet = Robolectric.buildActivity(LoopdContainerSplashActivity.class).setup().get();
        assertTrue(tablet.isFinishing());
        assertEquals(R.drawable.splash_tablet_landscape,
                shadowOf(((ImageView) tablet.findViewById(R.id.splash)).getDrawable()).getCreatedFromResId());
    }
}
