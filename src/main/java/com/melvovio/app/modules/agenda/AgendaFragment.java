/*
 * Shows an event's sessions in a ViewPager of session lists, with one page (full agenda or
 * personal agenda) or two, and a filter bar that narrows them by day, name, location, topic,
 * track, timeline or meetings. Location, track, topic and date choices come from raw SQL on the
 * local DataStore and fill a dropdown FilterNameAdapter, a TopicAdapter or a HorizontalCalendar
 * strip. Two selection pairs are kept side by side: filterName/filterId for the full agenda page
 * and selectedName/selectedNameId for the personal page, and myAgendaMode records which page is
 * showing. Any change ends in refreshPager, whose notifyDataSetChanged makes
 * AgendaPagerAdapter.getItemPosition push the current filter into each live SessionListFragment
 * through applyFilter. bindViews must run before setupPager, because setupPager picks the first
 * filter type and that step touches the bound views.
 */
package com.melvovio.app.modules.agenda;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import callbacks.SessionListCallback;
import database.DataStore;
import listeners.DateSelectionListener;
import localization.Localizer;
import session.SessionManager;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.agenda.horizontalcalendar.HorizontalCalendar;
import com.melvovio.app.modules.agenda.horizontalcalendar.HorizontalCalendarView;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.LauncherUtils;
import com.melvovio.app.utils.ScreenTracker;
import com.melvovio.app.utils.SortOption;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.app300000914.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class AgendaFragment extends BaseFragment
        implements FilterNameAdapter.FilterSelectListener, TopicAdapter.SelectionListener, View.OnClickListener, SessionListCallback {
    /**
     * Filter modes passed to SessionListFragment.configure/applyFilter and to the filter adapters;
     * selectFilterByIndex maps dialog choices 0 to 6 onto these values in declaration-independent
     * order.
     */
    enum FilterType {
        Day,
        Alpha,
        Location,
        Topic,
        Track,
        TimeLine,
        MEETINGS
    }

    /**
     * Guards refreshOnFocus so that the default Track or Location reload happens at most once per
     * fragment instance.
     */
    private boolean hasRefreshed;
    private HorizontalCalendarView calendarView;
    private View rootView;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private AgendaPagerAdapter pagerAdapter;
    private RecyclerView filterList;
    private LinearLayout filterBar, noContentLayout, datesLayout, timeLineFilterLayout;
    private ImageView filterArrow, trackColorDot;

    private TextView filterTypeText, filterNameText, timeLineFilterText, monthYearText;
    /**
     * Read from the agendasettings row in setupPager: "both" gives two pager pages, "agenda" or
     * "myagenda" gives one; forced to "agenda" when opened from speaker detail, chat or check-in.
     */
    private String displayType = "both";
    private View overlayView;
    private GradientDrawable trackCircle;
    private ProgressBar loadingBar;
    /**
     * Null until setupPager's first setFilterType call; applyFilterType compares against it to
     * skip redundant switches.
     */
    private FilterType filterType;
    /**
     * Selection for the full agenda page. In Day and TimeLine modes filterId holds a yyyy-MM-dd
     * date; in Topic mode both hold comma-joined group names and ids; in TimeLine mode filterName
     * holds the comma-joined group ids.
     */
    private volatile String filterName, filterId;
    /**
     * Selection used by the personal agenda page in Location and Track modes; null means no valid
     * choice, which callers treat as a cue to pick a default via setLocationFilter(true) or
     * setTrackFilter(true).
     */
    private volatile String selectedName, selectedNameId;
    /**
     * Starts true so onResume reloads pages; onActivityResult overwrites it from the
     * AGENDA_KEY_REFRESH_DATA extra.
     */
    private boolean refreshOnResume = true;
    private boolean fromSpeakerDetail;
    private boolean fromCheckIn;
    private boolean fromChat;
    /**
     * "FromAgenda" lists hold rows tied to sessions in the myagenda table; "All" lists cover every
     * session of the event. Query methods replace these references with freshly built lists.
     */
    private ArrayList<FeedItem> locationsFromAgenda = new ArrayList<>();
    private ArrayList<FeedItem> locationsAll = new ArrayList<>();
    private ArrayList<FeedItem> tracksFromAgenda = new ArrayList<>();
    private ArrayList<FeedItem> tracksAll = new ArrayList<>();
    /**
     * Built lazily on the first setupTimeline call and reused on later calls, so its date range is
     * fixed by the dates known at first build.
     */
    private HorizontalCalendar calendarController;
    /**
     * Forwarded to each page in getItemPosition as posx/posy; cleared to empty strings whenever
     * the timeline date changes.
     */
    private String posX, posY;
    /**
     * Set by getSessionDates when a session date equals today; setupTimeline then starts the
     * calendar on today instead of the first date.
     */
    private boolean todayHasSessions;
    private Calendar selectedCalendar;
    private boolean myAgendaMode;
    /**
     * Set by createFragment just before createFragmentInternal reads it: false for page 0, true
     * for page 1.
     */
    private boolean withFilterExtras;
    private FeedItem agendaSettings;
    private String eventId;
    private String launcherId;
    private String timezone;
    private String speakerId;
    /**
     * True while the dropdown filter list and its overlay are showing; toggleFilterList,
     * hideFilterList, onClick and onFilterSelected keep it in step with the views.
     */
    private boolean filterOpen;
    /**
     * Set in onCreateView to the AgendaTracker constant matching the entry screen and stays null
     * when none of the three entry flags is set.
     */
    private String sourceType;

    /**
     * Switches the filter only when the type actually changes; use applyFilterType with force to
     * rerun the setup for the same type.
     */
    private void setFilterType(FilterType type) {
        applyFilterType(type, false);
    }

    /**
     * Resets all filter widgets to hidden, then shows the bar only for Location, Topic and Track,
     * clears the full-agenda selection and runs the setup for the new type before refreshing the
     * pages. With force false and an unchanged type nothing happens.
     */
    private void applyFilterType(FilterType type, boolean force) {
        if (filterType == type && !force) return;
        datesLayout.setVisibility(View.GONE);
        timeLineFilterLayout.setVisibility(View.GONE);
        filterType = type;
        filterList.setVisibility(View.GONE);
        overlayView.setVisibility(View.GONE);
        trackColorDot.setVisibility(View.GONE);

        if (type == FilterType.Location || type == FilterType.Topic || type == FilterType.Track) {
            filterBar.setVisibility(View.VISIBLE);
            filterBar.setBackgroundColor(Localizer.getColor("navbarColor"));
            UiHelper.setTextColorById(R.id.tv_filter_type, Localizer.getColor("navigationColor"), rootView);
            UiHelper.setTextColorById(R.id.tv_filter_name, Localizer.getColor("navigationColor"), rootView);
            UiHelper.setTextColorIf(R.id.iv_down_arrow, Localizer.getColor("navigationColor"), rootView);
        } else {
            filterBar.setVisibility(View.GONE);
        }
        // Cleared before the type-specific setup so a value from the previous mode, such as a
        // track name, is never applied as a location or date filter; each case below fills it
        // again if it needs one.
        filterName = "";
        filterId = "";
        switch (filterType) {
            case Day:
                Analytics.instance.trackEvent("switchviewtype", "launcher", launcherId, "datetime");
                break;
            case Location:
                Analytics.instance.trackEvent("switchviewtype", "launcher", launcherId, "location");
                filterTypeText.setText(Localizer.getString("session_title_by_location"));
                // On the personal page of a two-page layout the agenda locations are queried
                // first, a default personal selection is chosen only if none exists, and then the
                // full location list is loaded and aligned to that personal choice. Otherwise both
                // lists start on their first rows.
                if (AgendaConfig.getInstance().getDisplayType().equalsIgnoreCase("both") && myAgendaMode) {
                    queryLocations(true);
                    if (selectedName == null) {
                        setLocationFilter(true);
                    }
                    loadLocationSelection(true);
                } else {
                    queryLocations(false);
                    setLocationFilter(false);
                }
                updateLocationList();
                break;
            case Alpha:
                Analytics.instance.trackEvent("switchviewtype", "launcher", launcherId, "alphabetical");
                break;
            case Track:
                Analytics.instance.trackEvent("switchviewtype", "launcher", launcherId, "track");
                filterTypeText.setText(Localizer.getString("session_action_track"));
                // Mirrors the Location case: agenda tracks supply the personal selection, then
                // queryTrackTimeline loads all tracks and copies the personal choice into
                // filterName when it exists there.
                if (AgendaConfig.getInstance().getDisplayType().equalsIgnoreCase("both") && myAgendaMode) {
                    queryTracks(true, myAgendaMode);
                    if (selectedName == null) {
                        setTrackFilter(true);
                    }

                    queryTrackTimeline(true, myAgendaMode);

                } else {
                    // queryTrackFilters loads all tracks and then agenda tracks;
                    // setTrackFilter(false) then picks the first entry of each list.
                    queryTrackFilters(false);
                    setTrackFilter(false);
                }
                updateTrackList();
                break;
            case TimeLine:
                Analytics.instance.trackEvent("switchviewtype", "launcher", launcherId, "timeline");
                // The date strip and the topic filter row replace the filter bar in this mode;
                // setupTimeline hides them again if the event has no dated sessions.
                datesLayout.setVisibility(View.VISIBLE);
                timeLineFilterLayout.setVisibility(View.VISIBLE);
                datesLayout.setBackgroundColor(Localizer.getColor("navbarColor"));
                setupTimeline();
                break;
            case Topic:
                Analytics.instance.trackEvent("switchviewtype", "launcher", launcherId, "type");
                filterTypeText.setText(Localizer.getString("session_title_by_sessiongroup"));
                setupSessionGroups(false);
                break;
            case MEETINGS:
                Analytics.instance.trackEvent("switchviewtype", "launcher", launcherId, "meetings");
                break;
        }

        // Pushes the new filter type and selection into the existing pages through
        // getItemPosition.
        refreshPager();
    }

    /**
     * Resets the dropdown to a vertical list with a 1 by 1 divider tinted with cellSeparator. It
     * clears the adapter first, and replaces any decoration at index 0 so repeated calls do not
     * stack dividers. It also undoes the horizontal layout that setupSessionGroups installs.
     */
    private void initFilterList() {
        filterList.setAdapter(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        filterList.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(filterList.getContext(), layoutManager.getOrientation());
        GradientDrawable newItemDecGradient = new GradientDrawable();
        newItemDecGradient.setSize(1, 1);
        newItemDecGradient.setShape(GradientDrawable.RECTANGLE);
        newItemDecGradient.setColor(Localizer.getColor("cellSeparator"));
        dividerItemDecoration.setDrawable(newItemDecGradient);

        if (filterList.getItemDecorationCount() > 0) {
            filterList.removeItemDecoration(filterList.getItemDecorationAt(0));
        }
        filterList.addItemDecoration(dividerItemDecoration);
    }

    /**
     * Reloads every location of the event and then aligns the full-agenda selection to the
     * personal one (see selectLocation).
     */
    private void loadLocationSelection(boolean setDefaultSelected) {
        queryAllLocations();
        selectLocation(setDefaultSelected);
    }

    /**
     * With true only the personal selection is set, from the first agenda location, and the label
     * changes only on the personal page. With false both pairs are set from their first rows; an
     * empty list leaves that pair as it was.
     */
    private void setLocationFilter(boolean queryAgendaLocations) {
        if (queryAgendaLocations) {
            if (locationsFromAgenda.size() > 0) {
                selectedName = locationsFromAgenda.get(0).get("locationname");
                selectedNameId = locationsFromAgenda.get(0).get("locationid");
            }
            if (myAgendaMode) {

                filterNameText.setText(selectedName);
            }
            return;
        }


        if (locationsAll.size() > 0) {
            filterName = locationsAll.get(0).get("locationname");
            filterId = locationsAll.get(0).get("locationid");
        }

        if (locationsFromAgenda.size() > 0) {
            selectedName = locationsFromAgenda.get(0).get("locationname");
            selectedNameId = locationsFromAgenda.get(0).get("locationid");
        }

        if (myAgendaMode) {

            filterNameText.setText(selectedName);
        } else {
            filterNameText.setText(filterName);
        }

    }

    /**
     * Loads the locations of sessions in the personal agenda, excluding meetings and sessions with
     * zero start or end dates; with meetings enabled it unions in the trimmed locations of
     * meetings this attendee has confirmed. The outer SELECT sorts by numeric sortorder
     * descending, then by name, so meeting rows with Null sortorder follow the ranked ones.
     */
    private void queryLocations(boolean setDefaultSelected) {
        String sql;
        if (AgendaConfig.hasMeetings()) {
            sql = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname, locations.sortorder " +
                    "from sessions JOIN myagenda ON sessions.id=myagenda.sessionid " +
                    "JOIN locations ON sessions.locationid=locations.id WHERE sessions.eventid  =='" + eventId + "' AND NULLIF(sessions.locationid, '') IS NOT NULL AND  NULLIF(locations.name, '') IS NOT NULL AND sessions.meeting = '0' AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'" +
                    "UNION Select DISTINCT TRIM(meetings.location) AS locationid, TRIM(meetings.location) AS locationname,Null AS sortorder from sessions meetings " +
                    "JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid =='" + SessionManager.getAttendeeId(getActivity()) +
                    "' WHERE meetings.eventid  =='" + eventId + "' AND NULLIF(meetings.location, '') IS NOT NULL GROUP BY locationname COLLATE NOCASE ORDER BY locationid desc ,locationname DESC) ORDER BY sortorder+0 DESC ,locationname ASC";

        } else {
            sql = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname,locations.sortorder " +
                    "from sessions JOIN myagenda ON sessions.id=myagenda.sessionid " +
                    "JOIN locations ON sessions.locationid = locations.id " +
                    "WHERE sessions.eventid  =='" + eventId + "' AND NULLIF(sessions.locationid, '') IS NOT NULL AND  NULLIF(locations.name, '') IS NOT NULL AND sessions.meeting = '0' AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'" +
                    "ORDER BY locationid desc ,locationname DESC) ORDER BY sortorder+0 DESC ,locationname ASC";

        }

        // Collects each row into a FeedItem; a null cursor leaves the list empty.
        Cursor c = DataStore.getDatabase().rawQuery(sql, null);
        ArrayList<FeedItem> locations = new ArrayList<FeedItem>();
        FeedItem locationNotDefined = new FeedItem();
        if (c != null) {
            if (c.moveToNext()) {
                do {
                    locations.add(new FeedItem(c));
                } while (c.moveToNext());
            }
            c.close();
        }


        // Rewrites the same query to find sessions with no usable location: "JOIN locations"
        // becomes a LEFT JOIN, every "NOT" is removed so "IS NOT NULL" becomes "IS  NULL", and the
        // now two-spaced location test also accepts locationid '0'. Any row returned adds one "not
        // defined" entry.
        sql = sql.replace("JOIN locations", "LEFT JOIN locations")
                .replace("NOT", "")
                .replace(" NULLIF(sessions.locationid, '') IS  NULL", "(NULLIF(sessions.locationid, '') IS  NULL OR sessions.locationid='0')");
        c = DataStore.getDatabase().rawQuery(sql, null);
        if (c != null) {
            if (c.moveToNext()) {
                locationNotDefined.data.put("locationname", Localizer.getString("session_label_location_not_defined"));
                // The synthetic id is the localized label followed by "id", so the id comparisons
                // in isSelectedLocation, isFilterLocation and the adapters can match this entry
                // like a real location.
                locationNotDefined.data.put("locationid", Localizer.getString("session_label_location_not_defined") + "id");
                locations.add(locationNotDefined);

            }
            c.close();
        }

        // The old list is emptied before the field is pointed at the new one, so any adapter still
        // holding the old list sees zero rows.
        locationsFromAgenda.clear();
        locationsFromAgenda = locations;

        // Maps the current full-agenda filterId onto the new agenda rows, setting selectedName or
        // nulling it when the location is not there.
        selectLocationFromRows(setDefaultSelected);
    }

    /**
     * Loads the tracks used by sessions in the personal agenda, ordered by numeric sortorder
     * descending then name, then appends a grey "not defined" entry when an agenda session has no
     * sessiontracks row, or when meetings are allowed and exist.
     */
    private void queryTracks(boolean refresh, boolean myAgenda) {

        Cursor c = DataStore.getDatabase()
                .rawQuery("SELECT * FROM tracks where tracks.id IN (Select sessiontracks.trackid from sessiontracks JOIN  myagenda ON sessiontracks.sessionid= myagenda.sessionid) AND tracks.eventid == '" + eventId + "' ORDER BY tracks.sortorder+0 DESC,tracks.name", null);
        ArrayList<FeedItem> tracks = new ArrayList<FeedItem>();
        FeedItem trackNotDefined = new FeedItem();
        if (c != null) {
            if (c.moveToNext()) {
                do {
                    tracks.add(new FeedItem(c));
                } while (c.moveToNext());
            }
            c.close();
        }
        boolean hasUndefined = false;
        // Any row here is an agenda session of this event with real dates and no track assignment;
        // only the presence of a row is used.
        c = DataStore.getDatabase().rawQuery("Select * from sessions  JOIN myagenda ON sessions.id=myagenda.sessionid where  sessions.id NOT IN  (Select sessionid from sessiontracks where sessiontracks.eventid  =='" + eventId + "' )  AND sessions.eventid  =='" + eventId + "'  AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'", null);
        if (c != null) {
            if (c.moveToNext()) {
                trackNotDefined.data.put("name", Localizer.getString("session_action_track_not_defined"));
                trackNotDefined.data.put("color", "#EEEEEE");
                hasUndefined = true;
            }

            c.close();
        }
        if (hasUndefined) {

            tracks.add(trackNotDefined);

        } else {
            if (AgendaConfig.isMeetingAllowed(getActivity())) {
                if (AgendaConfig.hasMeetings()) {
                    trackNotDefined.data.put("name", Localizer.getString("session_action_track_not_defined"));
                    trackNotDefined.data.put("color", "#EEEEEE");
                    tracks.add(trackNotDefined);

                }
            }
        }
        // Same replacement order as queryLocations: the old list is cleared before the field takes
        // the new one.
        tracksFromAgenda.clear();
        tracksFromAgenda = tracks;
        // With refresh true, the full-agenda filterName is looked up among the agenda tracks and
        // copied into the personal pair when present. Example: filterName "Design" with agenda
        // tracks Design and Dev sets selectedName to "Design"; with only Dev, selectedName ends
        // null. With refresh false the loop matches nothing, so selectedName is set to null.
        boolean trackExists = false;
        for (FeedItem t : tracks) {
            if (refresh) {
                if (t.getOrDefault("name", "").equalsIgnoreCase(filterName)) {
                    selectedName = t.getOrDefault("name", "");
                    selectedNameId = t.getOrDefault("id", "");
                    filterNameText.setText((filterName));
                    Log.d("Selected Track ismyagenda ", myAgenda + " " + selectedName + " REFRESH MYAGENDA");
                    if (t.getOrDefault("name", "").equalsIgnoreCase(selectedName)) {
                        trackExists = true;
                    }

                }
            }
        }
        if (!trackExists) {
            selectedName = null;
            Log.d("Selected Track isTrackExistInList", "" + trackExists);
        }
    }

    /**
     * With true only the personal pair is set from the first agenda track. With false an event
     * without any tracks hides the bar and returns, leaving filterName untouched; otherwise the
     * first track of each list becomes the selection and the label shows the one for the current
     * page.
     */
    private void setTrackFilter(boolean queryAgendaTracks) {
        if (queryAgendaTracks) {
            if (tracksFromAgenda.size() > 0) {
                selectedName = tracksFromAgenda.get(0).get("name");
                selectedNameId = tracksFromAgenda.get(0).get("id");
            }
            if (myAgendaMode) {
                filterNameText.setText(selectedName);
            }
            return;
        }

        if (tracksAll.size() == 0) {
            filterBar.setVisibility(View.GONE);
            Log.d("Notify ", "Track blacnk");
            return;
        } else {
            filterBar.setVisibility(View.VISIBLE);
        }

        filterName = tracksAll.get(0).get("name");
        filterId = tracksAll.get(0).get("id");
        if (tracksFromAgenda.size() > 0) {
            selectedName = tracksFromAgenda.get(0).get("name");
            selectedNameId = tracksFromAgenda.get(0).get("id");
        }
        if (myAgendaMode) {
            filterNameText.setText(selectedName);
        } else {
            filterNameText.setText(filterName);
        }

    }


    /**
     * Loads the tracks of every top-level, non-meeting session of the event into tracksAll, plus a
     * grey "not defined" entry when such a session has no track. With refresh and myAgenda both
     * true, the personal choice is copied into filterName/filterId if that track is in the full
     * list; otherwise refresh falls back to the first track.
     */
    private void queryTrackTimeline(boolean refresh, boolean myAgenda) {

        Cursor c = DataStore.getDatabase()
                .rawQuery("SELECT * FROM tracks where tracks.id IN (Select sessiontracks.trackid from sessiontracks JOIN  sessions ON sessiontracks.sessionid= sessions.id  AND (sessions.parentid = 0 OR sessions.parentid IS NULL) AND   sessions.meeting != '1' ) AND  tracks.eventid == '" + eventId + "' ORDER BY tracks.sortorder+0 DESC,tracks.name", null);

        ArrayList<FeedItem> tracks = new ArrayList<FeedItem>();
        FeedItem trackNotDefined = new FeedItem();
        if (c != null) {
            if (c.moveToNext()) {
                do {
                    tracks.add(new FeedItem(c));
                } while (c.moveToNext());
            }
            c.close();
        }

        // Unlike the query in queryTracks, this one is not limited to the personal agenda, so the
        // "not defined" entry reflects all of the event's non-meeting sessions.
        c = DataStore.getDatabase().rawQuery("Select * from sessions where  sessions.id NOT IN  (Select sessionid from sessiontracks where sessiontracks.eventid  =='" + eventId + "' )  AND sessions.eventid  =='" + eventId + "' AND   sessions.meeting != '1'  AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'", null);

        if (c != null) {
            if (c.moveToNext()) {
                trackNotDefined.data.put("name", Localizer.getString("session_action_track_not_defined"));
                trackNotDefined.data.put("color", "#EEEEEE");
                tracks.add(trackNotDefined);
            }
            c.close();
        }

        tracksAll.clear();
        tracksAll = tracks;
        boolean trackExists = false;
        if (refresh && myAgenda) {
            for (FeedItem t : tracks) {
                if (t.getOrDefault("name", "").equalsIgnoreCase(selectedName)) {

                    filterName = selectedName;
                    filterId = selectedNameId;

                    if (!myAgenda) {
                        filterNameText.setText(selectedName);
                    }
                    Log.d("Selected Track ismyagenda ", myAgenda + " " + filterName + " REFRESH Agenda");
                    trackExists = true;
                }


            }
        }
        // Example: selectedName "Workshops" missing from tracksAll [Keynote, Panels] sets
        // filterName to "Keynote". With refresh false, filterName keeps its value.
        if (!trackExists && refresh) {

            if (tracksAll.size() > 0) {
                filterName = tracksAll.get(0).get("name");
                filterId = tracksAll.get(0).get("id");
            }

        }


    }


    /**
     * Builds the filter-mode dialog from the comma list in supportedfilteroptions, tested by
     * substring. The current mode is left out, and Location, Topic, Track and Meetings appear only
     * when the database has matching rows. With no supportedfilteroptions value the dialog opens
     * with an empty list.
     */
    private void showFilterDialog() {

        List<SortOption> filterOptions = new ArrayList<SortOption>();
        String filterString = agendaSettings.get("supportedfilteroptions");

        if (filterString != null) {

            if (filterString.contains("AGENDA_FILTER_BYDATE")) {
                if (filterType != FilterType.Day) {
                    // The numeric ids 0 to 6 given to SortOption here use the same numbering as
                    // the switch in selectFilterByIndex.
                    filterOptions.add(new SortOption(0, Localizer.getString("session_action_date_hour")));
                }
            }

            if (filterString.contains("AGENDA_FILTER_BYLOCATION")) {
                if (filterType != FilterType.Location && hasLocations()) {
                    filterOptions.add(new SortOption(1, Localizer.getString("session_action_location")));
                }
            }

            if (filterString.contains("AGENDA_FILTER_BYTOPIC")) {
                if (filterType != FilterType.Topic) {
                    // Counts session groups used by this event's sessions; Topic is offered only
                    // when at least one exists.
                    List<FeedItem> sessionGroups = DataStore.queryList("Select sessiongroups.id,sessiongroups.name,sessiongroups.order_value,sessions.sessiongroupid  FROM sessions  LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid WHERE sessiongroups.eventid == '" + eventId + "'  GROUP BY sessions.sessiongroupid order by sessiongroups.order_value DESC,sessiongroups.name COLLATE NOCASE ASC ");
                    if (sessionGroups.size() > 0) {
                        filterOptions.add(new SortOption(2, Localizer.getString("session_action_type")));
                    }
                }
            }

            if (filterString.contains("AGENDA_FILTER_TIMELINE")) {
                if (filterType != FilterType.TimeLine) {

                    filterOptions.add(new SortOption(3, Localizer.getString("session_action_timeline")));

                }
            }
            if (filterString.contains("AGENDA_FILTER_BYTRACK")) {

                if (filterType != FilterType.Track) {
                    List<FeedItem> sessionTracks = DataStore.queryList("SELECT  * FROM sessiontracks where eventid == '" + eventId + "'");
                    if (sessionTracks.size() > 0) {
                        filterOptions.add(new SortOption(4, Localizer.getString("session_action_track")));
                    }
                }
            }

            if (filterString.contains("AGENDA_FILTER_BYALPHA")) {
                if (filterType != FilterType.Alpha) {
                    filterOptions.add(new SortOption(5, Localizer.getString("session_action_alfabetical")));
                }

            }
            // Meetings are a personal-agenda mode, offered only on that page and only when this
            // attendee has at least one confirmed meeting for the event.
            if (myAgendaMode && AgendaConfig.hasMeetings()) {
                if (filterType != FilterType.MEETINGS) {
                    List<FeedItem> meetings = DataStore.queryList("SELECT  * FROM meetings  JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid =='"+ SessionManager.getAttendeeId(getActivity()) +"' where meetings.eventid == '" + eventId + "'");
                    if (meetings.size() > 0) {
                        filterOptions.add(new SortOption(6, Localizer.getString("agenda_label_meetings")));
                    }

                }
            }
        }

        DialogHelper.showOptionsDialog(getContext(), filterOptions, new DialogHelper.FilterPopupListener() {
            @Override
            public void onOptionSelected(int which, String text) {
                // The dropdown of the old mode is closed before switching so it does not stay open
                // over the new mode's widgets.
                hideFilterList();
                selectFilterByIndex(which);
            }
        });
    }

    /**
     * Closes the dropdown when it is open. In TimeLine mode topic changes in onSelectionChanged do
     * not refresh the pages, so closing the list is the point where they are applied.
     */
    private void hideFilterList() {
        if (filterOpen) {
            filterOpen = false;
            filterList.setVisibility(View.GONE);
            overlayView.setVisibility(View.GONE);
            if (filterType == FilterType.TimeLine) {
                refreshPager();
            }

        }

    }

    /**
     * Prefers the launcherid argument and falls back to FeatureFlags.resolveLauncherId for the
     * agenda module of the current event when it is missing or empty.
     */
    private String getLauncherId() {
        String launcherid = getArguments().getString("launcherid", "");
        if (StringUtils.isEmpty(launcherid)) {
            launcherid = FeatureFlags.resolveLauncherId(LauncherUtils.TYPE_AGENDA, EventSession.getInstance().getEventId());
        }
        return launcherid;
    }

    /**
     * Returns one Calendar per distinct session day in query order, from startdate only. The query
     * depends on the display type: "both" and "myagenda" with meetings union in the attendee's
     * confirmed meetings, "myagenda" limits sessions to the registrant's myagenda rows, and all
     * variants drop zero dates. Today's match is also recorded in todayHasSessions and
     * selectedCalendar.
     */
    private ArrayList<Calendar> getSessionDates() {

        // The same pattern formats today and each parsed session date, so the equality test below
        // compares day strings in a single format.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-M-dd");
        String currentDate = dateFormat.format(new Date());

        ArrayList<Calendar> calendarsSessionsArray = new ArrayList<>();
        String sessionsql;
        if (AgendaConfig.getInstance().getDisplayType().equalsIgnoreCase("both") && AgendaConfig.hasMeetings()) {
            sessionsql = "Select distinct date(startdate) as startdate,starttime,endtime from sessions where meeting='0' AND sessions.eventid= '" + eventId + "' AND sessions.startdate  NOT like '0000-00-00%' AND sessions.enddate  NOT like '0000-00-00%'  AND date(sessions.startdate) IS NOT NULL  " +
                    "UNION Select distinct date(startdate) as startdate,starttime,endtime from meetings  " +
                    "JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid =='" + SessionManager.getAttendeeId(getActivity()) +
                    "' " +
                    "ORDER BY startdate,starttime \n";
        } else if (AgendaConfig.getInstance().getDisplayType().equalsIgnoreCase("myagenda") && AgendaConfig.hasMeetings()) {
            sessionsql = " Select distinct date(startdate) as startdate,starttime,endtime from sessions JOIN myagenda ON sessions.id=myagenda.sessionid  where  myagenda.registrantid='" + AgendaTracker.getRegistrantId() + "' AND sessions.meeting='0' AND sessions.eventid= '" + eventId + "' AND sessions.startdate  NOT like '0000-00-00%' AND sessions.enddate  NOT like '0000-00-00%'  AND date(sessions.startdate) IS NOT NULL " +
                    " UNION Select distinct date(startdate) as startdate,starttime,endtime from meetings " +
                    " JOIN persprog ON persprog.sessionid == meetings.id " +
                    " AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid =='" + SessionManager.getAttendeeId(getActivity()) + "' " +
                    "ORDER BY startdate,starttime \n";
        } else if (AgendaConfig.getInstance().getDisplayType().equalsIgnoreCase("agenda") || AgendaConfig.getInstance().getDisplayType().equalsIgnoreCase("both")) {
            sessionsql = "Select distinct date(startdate) as startdate,starttime,endtime from sessions where " +
                    "meeting='0' AND eventid= '" + eventId + "' AND sessions.startdate  NOT like '0000-00-00%'" +
                    "AND sessions.enddate  NOT like '0000-00-00%'  AND date(sessions.startdate) IS NOT NULL ORDER BY startdate,starttime  ";
        } else if (AgendaConfig.getInstance().getDisplayType().equalsIgnoreCase("myagenda")) {
            sessionsql = " Select distinct date(startdate) as startdate,starttime,endtime from sessions JOIN myagenda ON sessions.id=myagenda.sessionid  where  myagenda.registrantid='" + AgendaTracker.getRegistrantId() + "' AND sessions.meeting='0' AND sessions.eventid= '" + eventId + "' AND sessions.startdate  NOT like '0000-00-00%'AND sessions.enddate  NOT like '0000-00-00%'  AND date(sessions.startdate) IS NOT NULL ORDER BY startdate,starttime";
        } else {
            // Reached only when the display type is none of "both", "agenda" or "myagenda".
            sessionsql = "";
        }
        Cursor c = DataStore.getDatabase().rawQuery(sessionsql, null);
        if (c != null) {
            if (c.moveToNext()) {
                do {
                    String date = new FeedItem(c).get("startdate");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyy-M-dd");
                    Date sessiondate = null;
                    try {
                        sessiondate = sdf.parse(date);
                    } catch (ParseException e) {
                        Log.e("Melvovio", "AgendaFragment : getSessionAndMeetingDates() : " + e.getMessage());
                    }
                    // When a session falls on today, the calendar for that day is kept as the
                    // timeline's default date.
                    if (currentDate.equals(sdf.format(sessiondate))) {
                        todayHasSessions = true;
                        selectedCalendar = null;
                        selectedCalendar = Calendar.getInstance();
                        selectedCalendar.setTime(sessiondate);
                    }
                    Calendar sessionDay = Calendar.getInstance();
                    sessionDay.setTime(sessiondate);
                    // Rows are distinct by date and times, so one day can appear several times;
                    // Calendar.equals compares instant and settings, and every parsed day is at
                    // local midnight, which makes this check drop repeat days.
                    if (!calendarsSessionsArray.contains(sessionDay)) {
                        calendarsSessionsArray.add(sessionDay);
                    }

                } while (c.moveToNext());
            }
            c.close();
        }
        return calendarsSessionsArray;
    }


    /**
     * Loads locations for every top-level, non-meeting, dated session of the event into
     * locationsAll, ordered by numeric sortorder descending then name, plus a "not defined" entry
     * built with the same query rewrite as queryLocations.
     */
    private void queryAllLocations() {
        String sql = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname,locations.sortorder " +
                "from sessions JOIN locations ON sessions.locationid = locations.id " +
                "WHERE sessions.eventid  =='" + eventId + "' AND  NULLIF(sessions.locationid, '') IS NOT NULL AND  NULLIF(locations.name, '') IS NOT NULL AND   sessions.meeting != '1' AND  (sessions.parentid = 0 OR sessions.parentid IS NULL) AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00') " +
                "ORDER BY  sortorder+0 desc,locationname ASC";
        Cursor c = DataStore.getDatabase().rawQuery(sql, null);
        ArrayList<FeedItem> locations = new ArrayList<FeedItem>();
        FeedItem locationNotDefined = new FeedItem();
        if (c != null) {
            if (c.moveToNext()) {
                do {
                    locations.add(new FeedItem(c));
                } while (c.moveToNext());
            }
            c.close();
        }

        sql = sql.replace("JOIN locations", "LEFT JOIN locations")
                .replace("NOT", "")
                .replace(" NULLIF(sessions.locationid, '') IS  NULL", "(NULLIF(sessions.locationid, '') IS  NULL OR sessions.locationid='0')");
        c = DataStore.getDatabase().rawQuery(sql, null);
        if (c != null) {
            if (c.moveToNext()) {
                locationNotDefined.data.put("locationname", Localizer.getString("session_label_location_not_defined"));
                locationNotDefined.data.put("locationid", Localizer.getString("session_label_location_not_defined") + "id");
                locations.add(locationNotDefined);
            }
            c.close();
        }

        locationsAll.clear();
        locationsAll = locations;
    }

    /**
     * Same query as queryLocations, filling locationsFromAgenda without touching either selection;
     * setupPager uses it to preload lists before any filter is active.
     */
    private void queryAgendaLocations() {
        String sql;
        if (AgendaConfig.hasMeetings()) {
            sql = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname, locations.sortorder " +
                    "from sessions JOIN myagenda ON sessions.id=myagenda.sessionid " +
                    "JOIN locations ON sessions.locationid=locations.id WHERE sessions.eventid  =='" + eventId + "' AND NULLIF(sessions.locationid, '') IS NOT NULL AND  NULLIF(locations.name, '') IS NOT NULL AND sessions.meeting = '0' AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'" +
                    "UNION Select DISTINCT TRIM(meetings.location) AS locationid, TRIM(meetings.location) AS locationname,Null AS sortorder from sessions meetings " +
                    "JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid =='" + SessionManager.getAttendeeId(getActivity()) +
                    "' WHERE meetings.eventid  =='" + eventId + "' AND NULLIF(meetings.location, '') IS NOT NULL GROUP BY locationname COLLATE NOCASE ORDER BY locationid desc ,locationname DESC) ORDER BY sortorder+0 DESC ,locationname ASC";

        } else {
            sql = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname,locations.sortorder " +
                    "from sessions JOIN myagenda ON sessions.id=myagenda.sessionid " +
                    "JOIN locations ON sessions.locationid = locations.id WHERE sessions.eventid  =='" + eventId + "' AND NULLIF(sessions.locationid, '') IS NOT NULL AND  NULLIF(locations.name, '') IS NOT NULL AND sessions.meeting = '0' AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'ORDER BY locationid desc ,locationname DESC) ORDER BY sortorder+0 DESC ,locationname ASC";

        }
        Cursor c = DataStore.getDatabase().rawQuery(sql, null);
        ArrayList<FeedItem> locations = new ArrayList<FeedItem>();
        FeedItem locationNotDefined = new FeedItem();
        if (c != null) {
            if (c.moveToNext()) {
                do {
                    locations.add(new FeedItem(c));
                } while (c.moveToNext());
            }
            c.close();
        }

        sql = sql.replace("JOIN locations", "LEFT JOIN locations")
                .replace("NOT", "")
                .replace(" NULLIF(sessions.locationid, '') IS  NULL", "(NULLIF(sessions.locationid, '') IS  NULL OR sessions.locationid='0')");
        c = DataStore.getDatabase().rawQuery(sql, null);
        if (c != null) {
            if (c.moveToNext()) {
                locationNotDefined.data.put("locationname", Localizer.getString("session_label_location_not_defined"));
                locationNotDefined.data.put("locationid", Localizer.getString("session_label_location_not_defined") + "id");
                locations.add(locationNotDefined);

            }
            c.close();
        }

        locationsFromAgenda.clear();
        locationsFromAgenda = locations;
    }

    /**
     * Caches every view the fragment updates later, applies localized text, colors and fonts, and
     * grabs the tinted circle layer used for track colors. It ends by preparing the dropdown list.
     */
    private void bindViews(View view) {
        FrameLayout fragmentFrame = (FrameLayout) view.findViewById(R.id.frame_for_fragment);
        RelativeLayout tabsLayout = (RelativeLayout) view.findViewById(R.id.rel_tabs);
        view.findViewById(R.id.line).setBackgroundColor(Localizer.getColor("cellSeparator"));
        filterBar = (LinearLayout) view.findViewById(R.id.linear_layout_Filter);
        filterTypeText = (TextView) view.findViewById(R.id.tv_filter_type);
        filterNameText = (TextView) view.findViewById(R.id.tv_filter_name);
        trackColorDot = (ImageView) view.findViewById(R.id.track_color);
        filterList = (RecyclerView) view.findViewById(R.id.recycle_view_filters);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs_pager);
        filterArrow = (ImageView) view.findViewById(R.id.iv_down_arrow);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        overlayView = view.findViewById(R.id.view_over);
        loadingBar = (ProgressBar) view.findViewById(R.id.pb_loading);
        datesLayout = (LinearLayout) view.findViewById(R.id.linear_dates);
        monthYearText = (TextView) view.findViewById(R.id.text_month_year);
        calendarView = (HorizontalCalendarView) view.findViewById(R.id.calendarView);
        timeLineFilterText = (TextView) view.findViewById(R.id.text_view_filter_time_line);
        timeLineFilterLayout = (LinearLayout) view.findViewById(R.id.linear_filter_time_line);
        noContentLayout = (LinearLayout) view.findViewById(R.id.linear_layout_no_content);
        TextView oopsText = (TextView) view.findViewById(R.id.text_view_oops);
        TextView noContentText = (TextView) view.findViewById(R.id.text_view_no_content_available);
        overlayView.setOnClickListener(this);
        filterBar.setOnClickListener(this);
        timeLineFilterText.setOnClickListener(this);
        timeLineFilterText.setText(Localizer.getString("session_action_filter"));
        UiHelper.setTextColorById(R.id.tv_content_not_available, Localizer.getColor("textcolor"), view);
        noContentText.setText(Localizer.getString("empty_label_nothing_found"));
        oopsText.setText(Localizer.getString("empty_label_oops"));
        UiHelper.applyLatoFont(oopsText);
        UiHelper.applyLatoFont(noContentText);
        UiHelper.setTextColorById(R.id.text_view_oops, Localizer.getColor("textcolor"), view);
        UiHelper.setTextColorById(R.id.text_view_no_content_available, Localizer.getColor("textcolor"), view);
        // The track dot is a LayerDrawable; its track_circle layer is the GradientDrawable whose
        // color is set in onFilterSelected and updateTrackList.
        trackCircle = (GradientDrawable) ((LayerDrawable) trackColorDot.getDrawable())
                .findDrawableByLayerId(R.id.track_circle);
        UiHelper.applyLatoFont(timeLineFilterText);
        UiHelper.setTextColorById(R.id.text_month_year, Localizer.getColor("navigationColor"), view);
        monthYearText.setAlpha(0.3F);
        UiHelper.applyLatoFont(monthYearText);
        initFilterList();
    }

    /**
     * Called back by the session list. A true result only hides the loading bar (and the month
     * label outside TimeLine) without showing the no-content layout; a false result asks the pages
     * to reload with the current filter.
     */
    @Override
    public void onDataLoaded(boolean result) {
        hideLoading();
        if (result) {
            showEmptyState(false);
        } else {
            refreshPager();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ScreenTracker.trackScreen(this, ScreenTracker.getScreenName(LauncherUtils.TYPE_AGENDA, "list", null));
    }

    /**
     * Request code 0 with result code 6989 and an AGENDA_KEY_REFRESH_DATA extra re-syncs the
     * Location or Track lists and selections; request code 1 is the search screen started from the
     * 8912 menu item. Other request codes return early.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (6989 == resultCode) {
                if (data == null || !data.hasExtra("AGENDA_KEY_REFRESH_DATA")) {
                    return;
                }
                // Also decides whether the next onResume reloads the pages.
                refreshOnResume = data.getBooleanExtra("AGENDA_KEY_REFRESH_DATA", false);
                boolean isKeyStatus = data.getBooleanExtra("AGENDA_KEY_STATUS", false);
                if (filterType == FilterType.Location && refreshOnResume) {
                    // Both branches rebuild the agenda locations and pick a default personal
                    // selection when needed. The difference is loadLocationSelection: true
                    // realigns the full-agenda filter to the personal choice, false only refreshes
                    // locationsAll.
                    if (myAgendaMode && !isKeyStatus) {
                        queryLocations(true);
                        if (selectedName == null) {
                            setLocationFilter(true);
                        }
                        loadLocationSelection(true);
                    } else {
                        queryLocations(true);
                        if (selectedName == null) {
                            setLocationFilter(true);
                        }
                        loadLocationSelection(false);
                    }
                    updateLocationList();
                }
                if (filterType == FilterType.Track && refreshOnResume) {

                    if (myAgendaMode && !isKeyStatus) {
                        queryTracks(true, myAgendaMode);
                        if (selectedName == null) {
                            setTrackFilter(true);
                        }
                        queryTrackTimeline(true, myAgendaMode);
                    } else {
                        queryTracks(true, myAgendaMode);
                        if (selectedName == null) {
                            setTrackFilter(true);
                        }
                        // Outside the personal page only the agenda tracks are reloaded; the full
                        // track list is left as it is.
                        if (myAgendaMode) {
                            queryTrackTimeline(true, myAgendaMode);
                        }
                    }
                    updateTrackList();
                }
            }
        } else if (requestCode != 1) {
            return;
        }

        // A search screen that returns AGENDA_KEY_SEARCH true makes the pages reload.
        if (requestCode == 1 && data != null && data.getBooleanExtra("AGENDA_KEY_SEARCH", false)) {
            refreshPager();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enables onCreateOptionsMenu for this fragment; the tracker is created and fed the
        // activity before the base class onCreate runs.
        setHasOptionsMenu(true);
        new AgendaTracker(getActivity()).track(getActivity());
        super.onCreate(savedInstanceState);
    }

    /**
     * Adds a search item and a filter item. Normally search is item 8912, which opens a separate
     * search screen; from chat or check-in a collapsible SearchView filters the current page in
     * place instead. The filter item 8911 is hidden unless an initial filter option is set and the
     * supported options contain a comma, meaning more than one option.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item;
        if (!fromChat && !fromCheckIn) {
            item = menu.add(Menu.NONE, 8912, 0, Localizer.getString("general_label_search"));
            item.setIcon(UiHelper.getTintedDrawable(getActivity(), R.drawable.icon_search, Localizer.getColor("navigationColor")));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            inflater.inflate(R.menu.menu_search, menu);
            item = menu.findItem(R.id.search);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            SearchView searchView = (SearchView) item.getActionView();
            item.setVisible(true);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // currentFragment is the fragment the pager adapter created most recently in
                    // getItem; a null one is skipped.
                    SessionListFragment fragment = pagerAdapter.getCurrentFragment();
                    if (fragment != null) {
                        fragment.filterBySearch(query);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    SessionListFragment fragment = pagerAdapter.getCurrentFragment();
                    if (fragment != null) {
                        fragment.filterBySearch(newText);
                    }
                    return true;
                }

            });
        }


        MenuItem filterItem = menu.add(Menu.NONE, 8911, 0, Localizer.getString("session_action_filter"));
        filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        filterItem.setIcon(UiHelper.getTintedDrawable(getActivity(), R.drawable.icon_sessionfilter, Localizer.getColor("navigationColor")));

        String filterTypeString = agendaSettings.get("initialfilteroption");
        String supportedFilterOptions = agendaSettings.getOrDefault("supportedfilteroptions", "");

        boolean commaexist = supportedFilterOptions.contains(",");

        // A supportedfilteroptions value without a comma lists at most one mode, so there is
        // nothing to switch to.
        if (filterTypeString == null || !commaexist) {
            filterItem.setVisible(false);
        }
        // Speaker detail shows a fixed list, so both the search and the filter item are hidden.
        if (fromSpeakerDetail) {
            item.setVisible(false);
            filterItem.setVisible(false);
        }
        if (fromChat || fromCheckIn) {
            filterItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // The layout is inflated without a parent; the arguments must carry eventid, because
        // agendaSettings and all SQL queries depend on it.
        rootView = inflater.inflate(R.layout.fragment_agenda, null, false);
        Bundle args = getArguments();
        eventId = args.getString("eventid");
        agendaSettings = DataStore.findItem("agendasettings", "eventid", eventId);
        fromSpeakerDetail = args.getBoolean("isPreviousScreenSpeakerDetail");
        fromCheckIn = args.getBoolean("isPreviousCheckInScreen");
        fromChat = args.getBoolean("isPreviousScreenChat");
        speakerId = args.getString("speakerid");
        // Views must be bound before setupPager, since setupPager's first setFilterType updates
        // the filter bar, the list and the labels.
        bindViews(rootView);
        setupPager(rootView);
        launcherId = getLauncherId();
        // Records the entry screen for SessionListFragment.configure; check-in wins over chat, and
        // chat over speaker detail, when several flags are set.
        if (fromCheckIn) {
            sourceType = AgendaTracker.CHECK_IN;
        } else if (fromChat) {
            sourceType = AgendaTracker.CHAT;
        } else if (fromSpeakerDetail) {
            sourceType = AgendaTracker.SPEAKER_DETAIL;
        }
        FeedItem eventItem = DataStore.findItem("events", "id", EventSession.getInstance().getEventId());
        // Event timezone, used by setDateToToday to compute "today" in the event's zone.
        timezone = eventItem.get("timezone");
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference to the destroyed view hierarchy.
        rootView = null;
    }

    /**
     * Called by FilterNameAdapter when a dropdown row is picked. For Location it stores the choice
     * in the pair of the current page, aligns the other pair, and reloads the pages. For Track it
     * does nothing more when the picked name equals the label text; otherwise it updates the color
     * dot, stores and aligns the choice, and reloads.
     */
    @Override
    public void onFilterSelected(FeedItem item) {

        if (filterType == FilterType.Location) {
            filterOpen = false;
            String name = item.get("locationname");
            String id = item.get("locationid");
            if (myAgendaMode) {
                selectedName = name;
                selectedNameId = id;
                filterNameText.setText(selectedName);
                // selectLocation(true) copies the personal choice into filterName when the
                // location exists in locationsAll, otherwise the first location.
                selectLocation(true);
            } else {
                filterName = name;
                filterId = id;
                filterNameText.setText(filterName);
                // selectLocationFromRows copies the full-agenda choice into the personal pair, or
                // nulls selectedName when the personal agenda lacks it.
                selectLocationFromRows(true);
            }
            refreshPager();
        } else {
            filterOpen = false;
            String name = item.get("name");
            String id = item.get("id");
            if (!item.get("name").equalsIgnoreCase(filterNameText.getText().toString())) {
                if (item.get("name").equalsIgnoreCase(Localizer.getString("session_action_track_not_defined"))) {
                    filterName = "";
                }

                trackColorDot.setVisibility(View.VISIBLE);
                if (item.has("color")) {
                    // The stored color string must be one Color.parseColor accepts, otherwise it
                    // throws IllegalArgumentException; setupPager rewrites null or blank track
                    // colors to a hex value for this reason.
                    trackCircle.setColor(Color.parseColor(item.get("color")));
                } else {
                    trackCircle.setColor(ContextCompat.getColor(getActivity(), R.color.black));
                }
                if (myAgendaMode) {
                    selectedName = name;
                    selectedNameId = id;
                    filterNameText.setText(selectedName);
                    // Passing refresh and personal mode true copies the new personal track into
                    // filterName when it exists among all tracks.
                    queryTrackTimeline(true, myAgendaMode);
                    Log.d("Selected Track ismyagenda ", myAgendaMode + " " + selectedName + " ON CHANGE mFilterNameStringMyAgenda");
                } else {
                    filterName = name;
                    filterId = id;
                    filterNameText.setText(filterName);
                    // With refresh true, queryTracks copies filterName into the personal pair when
                    // that track is in the personal agenda, and sets selectedName to null
                    // otherwise.
                    queryTracks(true, myAgendaMode);
                    Log.d("Selected Track ismyagenda ", myAgendaMode + " " + filterName + " ON CHANGE mFilterNameString");
                }

                refreshPager();
            }
        }
        overlayView.setVisibility(View.GONE);
    }

    @Override
    public void hideLoading() {
        // Undoes showLoading: hides the spinner and lets the window receive touches again.
        loadingBar.setVisibility(View.GONE);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Computes today in the event timezone when one is set and stores it as the yyyy-MM-dd date
     * filter; it does not reload the pages. TimeZone.getTimeZone falls back to GMT for an unknown
     * id.
     */
    @Override
    public void setDateToToday() {
        Calendar calendar = Calendar.getInstance();
        if (!StringUtils.isEmpty(timezone)) {
            TimeZone tz = TimeZone.getTimeZone(timezone);
            calendar.setTimeZone(tz);
        }
        calendarController.setTodaySelected(true);
        filterId = DateFormat.format("yyyy-MM-dd", calendar.getTime()).toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case 8911:
                // Item 8911 is the filter item added in onCreateOptionsMenu.
                showFilterDialog();
                break;
            case 8912:
                hideFilterList();
                Intent i = new Intent();
                i.putExtra("issearch", true);
                i.putExtra("eventid", eventId);
                // Request code 1 makes onActivityResult reload the pages when the search screen
                // reports AGENDA_KEY_SEARCH.
                ActivityNavigator.launch(getActivity(), i, SessionListFragment.class.getCanonicalName(), "Search", 1);
                break;


        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showLoading() {
        // FLAG_NOT_TOUCHABLE blocks touches on the whole window until hideLoading clears it.
        loadingBar.setVisibility(View.VISIBLE);
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Stored values reach the pages on the next refreshPager through getItemPosition.
     */
    @Override
    public void setPosition(String posX, String posY) {
        this.posX = posX;
        this.posY = posY;
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshOnResume starts true and is later driven by onActivityResult, so returning from a
        // detail screen can skip this reload.
        if (refreshOnResume) {
            refreshPager();
        }
        if (myAgendaMode) {
            Analytics.instance.trackEvent("launcher", launcherId, "myagenda");
        } else {
            Analytics.instance.trackEvent("launcher", launcherId, "agenda");
        }
    }

    /**
     * Turns a group selection map into comma-joined names and ids in map order. Example:
     * {"12":"Workshop","15":"Panel"} gives names "Workshop,Panel" and ids "12,15". An empty or
     * null map changes nothing.
     */
    @Override
    public void onSelectionChanged(LinkedHashMap<String, String> selection, boolean refresh) {

        if (selection == null) return;
        if (selection.size() == 0) return;
        int index = 0;
        String nameList = "", idList = "";
        for (Map.Entry<String, String> entry : selection.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (selection.size() > 1) {
                if (index != selection.size() - 1) {
                    nameList += value + ",";
                    idList += key + ",";
                } else {
                    nameList += value;
                    idList += key;
                }
            } else {
                nameList = value;
                idList = key;
            }
            index++;
        }

        // In TimeLine mode filterId already holds the selected date, so the group ids go into
        // filterName, and the pages are not reloaded until the dropdown closes.
        if (filterType == FilterType.TimeLine) {
            filterName = idList;
            // When the "not defined" group is selected, its localized label is appended directly
            // to filterName. Example: ids "12,40" become "12,40" followed by the label with no
            // separator.
            if (nameList.contains(Localizer.getString("session_label_sessiongroup_not_defined"))) {
                if (StringUtils.isEmpty(filterName)) {
                    filterName += Localizer.getString("session_label_sessiongroup_not_defined");
                }
                if (!filterName.contains(Localizer.getString("session_label_sessiongroup_not_defined"))) {
                    filterName += Localizer.getString("session_label_sessiongroup_not_defined");

                }
            }
        } else {
            filterName = nameList;
            filterId = idList;
            // Label and pages are updated only when the joined names differ from the label, and
            // the pages reload only when refresh is true; setupSessionGroups passes false for the
            // initial all-selected state.
            if (!filterName.equalsIgnoreCase(filterNameText.getText().toString())) {

                filterNameText.setText(filterName);
                if (refresh) {
                    refreshPager();

                }
            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linear_layout_Filter:
            case R.id.text_view_filter_time_line:
                toggleFilterList();
                break;
            case R.id.view_over:
                // The overlay is a tap-outside area; tapping it closes the dropdown and, in
                // TimeLine mode, applies the topic selection by reloading pages.
                if (view.getVisibility() == View.VISIBLE) {
                    overlayView.setVisibility(View.GONE);
                    filterList.setVisibility(View.GONE);
                    filterOpen = false;
                    if (filterType == FilterType.TimeLine) {
                        refreshPager();
                    }
                }
                break;
        }
    }

    /**
     * Compares by location id against the personal selection; rows without an id compare as "".
     */
    private boolean isSelectedLocation(FeedItem item) {
        return item.getOrDefault("locationid", "").equals(selectedNameId);
    }

    private boolean isFilterLocation(FeedItem item) {
        return item.getOrDefault("locationid", "").equals(filterId);
    }

    private void refreshPager() {
        // notifyDataSetChanged makes the FragmentStatePagerAdapter call getItemPosition on each
        // live page, which pushes the current filter into it. Because the default position is
        // kept, pages are updated in place rather than recreated.
        viewPager.getAdapter().notifyDataSetChanged();
        Log.d("Notify View PAGER iSMYFragment ", myAgendaMode + "");
    }

    /**
     * Opens or closes the dropdown. It will not open for a list with exactly one entry except in
     * Topic mode, and the overlay is shown only when the list has an adapter.
     */
    private void toggleFilterList() {
        if (filterOpen) {
            filterOpen = false;
            filterList.setVisibility(View.GONE);
            overlayView.setVisibility(View.GONE);
            if (filterType == FilterType.TimeLine) {
                refreshPager();
            }
        } else {
            if (null != filterList.getAdapter() && filterList.getAdapter().getItemCount() == 1 && filterType != FilterType.Topic) {
                return;
            }
            filterOpen = true;
            filterList.setVisibility(View.VISIBLE);
            if (null != filterList.getAdapter()) {
                filterList.getAdapter().notifyDataSetChanged();
                overlayView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets up the pager and tabs from the display type, then the page-change listener, preloads
     * locations, and applies the initial filter from initialfilteroption. A null display type
     * without meetings hides the tabs, shows the empty state and returns before any filter is set.
     */
    private void setupPager(View view) {
        noContentLayout.setVisibility(View.GONE);

        if (agendaSettings != null) {
            displayType = agendaSettings.get("displaytype");
        }
        if (fromSpeakerDetail || fromChat || fromCheckIn) {
            displayType = "agenda";
        }
        // The adapter reads the enclosing fragment's displayType field for its page count, so that
        // field must be final for this build before this line.
        pagerAdapter = new AgendaPagerAdapter(getChildFragmentManager(), displayType);
        // Clearing the adapter first discards pages from any earlier adapter on this pager.
        viewPager.setAdapter(null);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setShouldExpand(true);

        tabStrip.setViewPager(viewPager);
        View tabsContainer = view.findViewById(R.id.tabscontainer);
        tabStrip.applyStyle(getActivity(), tabsContainer);
        tabsContainer.setVisibility(View.VISIBLE);
        if (displayType == null) {
            if (!AgendaConfig.hasMeetings()) {
                tabsContainer.setVisibility(View.GONE);
                showEmptyState(true);
                return;
            } else {
                displayType = "both";
            }
        }
        if (displayType.equalsIgnoreCase("both")) {
            tabsContainer.setVisibility(View.VISIBLE);
        } else {
            tabsContainer.setVisibility(View.GONE);
            if (displayType.equalsIgnoreCase("agenda")) {
                // Single-page layouts fix myAgendaMode here; two-page layouts set it in
                // onPageSelected.
                myAgendaMode = false;
            } else if (displayType.equalsIgnoreCase("myagenda")) {
                myAgendaMode = true;
            }
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 1 is the personal agenda page in a two-page layout. Switching pages
                // re-syncs the Location or Track selection and label for the page now showing, and
                // leaving the personal page while in Meetings mode forces the default filter type.
                myAgendaMode = position == 1;
                if (myAgendaMode) {
                    Analytics.instance.trackEvent("launcher", getArguments().getString("launcherid", ""), "myagenda");
                } else {
                    Analytics.instance.trackEvent("launcher", getArguments().getString("launcherid", ""), "agenda");
                }

                if (FilterType.Location == filterType) {
                    if (myAgendaMode) {
                        if (selectedName != null) {
                            // When the personal choice differs from the full-agenda filter,
                            // re-querying maps filterId onto the agenda rows; that can null
                            // selectedName, in which case the first agenda location becomes the
                            // default.
                            if (!selectedName.equalsIgnoreCase(filterName)) {
                                queryLocations(true);
                                if (selectedName == null) {
                                    setLocationFilter(true);
                                    selectLocation(true);
                                }
                                refreshPager();
                            }
                        } else {
                            setLocationFilter(true);
                            selectLocation(true);
                            refreshPager();
                        }


                    } else {
                        filterNameText.setText(filterName);
                    }
                    updateLocationList();
                    hideFilterList();
                }
                if (FilterType.Track == filterType) {
                    if (myAgendaMode) {
                        if (selectedName != null) {
                            if (!selectedName.equalsIgnoreCase(filterName)) {
                                queryTracks(true, myAgendaMode);
                                if (selectedName == null) {
                                    setTrackFilter(true);
                                    queryTrackTimeline(true, myAgendaMode);
                                }
                                queryTrackTimeline(true, myAgendaMode);
                                refreshPager();
                            }
                        } else {
                            // With no personal track chosen, both pairs are reset to their first
                            // tracks and the full list is reloaded so filterName tracks the
                            // personal choice.
                            setTrackFilter(false);
                            queryTrackTimeline(true, myAgendaMode);
                            refreshPager();
                        }


                    } else {
                        filterNameText.setText(filterName);
                    }
                    updateTrackList();
                    hideFilterList();

                    Log.d("NTRACK mFilterNameStringMyAgenda ", selectedName);
                    Log.d("NTRACK mFilterNameString ", filterName);
                }

                // Meetings mode has no meaning on the full agenda page, so the configured default
                // filter type is applied with force to rerun its setup.
                if (filterType == FilterType.MEETINGS) {
                    if (!myAgendaMode) {
                        applyFilterType(AgendaConfig.getInstance().getDefaultFilterType(),true);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });


        // Both location lists are preloaded so the Location dialog option and dropdown have rows
        // before that mode is entered.
        if (hasLocations()) {
            queryAllLocations();
            queryAgendaLocations();
        }

        // Speaker detail, chat and check-in always open on the date view; otherwise
        // initialfilteroption picks the first mode and an unknown value falls back to Day.
        if (fromSpeakerDetail || fromChat || fromCheckIn) {
            setFilterType(FilterType.Day);
        } else {
            String defaultFilter = agendaSettings.get("initialfilteroption");
            if (defaultFilter != null) {
                if (defaultFilter.equalsIgnoreCase("AGENDA_FILTER_BYDATE")) {
                    setFilterType(FilterType.Day);
                } else if (defaultFilter.equalsIgnoreCase("AGENDA_FILTER_BYALPHA")) {
                    setFilterType(FilterType.Alpha);
                } else if (defaultFilter.equalsIgnoreCase("AGENDA_FILTER_BYLOCATION")) {
                    setFilterType(FilterType.Location);
                } else if (defaultFilter.equalsIgnoreCase("AGENDA_FILTER_TIMELINE")) {
                    setFilterType(FilterType.TimeLine);
                } else if (defaultFilter.equalsIgnoreCase("AGENDA_FILTER_BYTOPIC")) {
                    setFilterType(FilterType.Topic);
                } else if (defaultFilter.equalsIgnoreCase("AGENDA_FILTER_BYTRACK")) {
                    setFilterType(FilterType.Track);
                } else {
                    setFilterType(FilterType.Day);
                }
            }

            //Default for tracks with null color or Blank color
            try {
                ContentValues cv = new ContentValues();
                // Integer.toHexString of an opaque ARGB color gives eight hex digits with alpha
                // first, the #AARRGGBB form that Color.parseColor reads later in onFilterSelected
                // and updateTrackList. Exceptions from the update are swallowed so setup
                // continues.
                cv.put("color", "#" + Integer.toHexString(getActivity().getResources().getColor(R.color.black)));
                DataStore.update("tracks", cv, "NULLIF(tracks.color, '') IS NULL OR tracks.color like 'null' ");
            } catch (Exception ex) {

            }
        }
    }


    /**
     * Maps the dialog's option numbers, as created in showFilterDialog, to filter modes; any other
     * number leaves the mode unchanged.
     */
    private void selectFilterByIndex(int which) {
        switch (which) {
            case 0:
                setFilterType(FilterType.Day);
                break;
            case 1:
                setFilterType(FilterType.Location);
                break;
            case 2:
                setFilterType(FilterType.Topic);
                break;
            case 3:
                setFilterType(FilterType.TimeLine);
                break;
            case 4:
                setFilterType(FilterType.Track);
                break;
            case 5:
                setFilterType(FilterType.Alpha);
                break;
            case 6:
                setFilterType(FilterType.MEETINGS);
                break;
        }
    }

    /**
     * Aligns the full-agenda filter with the personal choice: if selectedNameId is found in
     * locationsAll, filterName/filterId take that location. If not found and setDefaultSelected is
     * true, they fall back to the first location; with false nothing changes. Example:
     * selectedNameId "7" absent from ids "3","5" sets filterId "3".
     */
    private void selectLocation(boolean setDefaultSelected) {
        FeedItem localItem = new FeedItem();
        localItem.put("locationname", selectedName);
        localItem.put("locationid", selectedNameId);

        boolean locationFound = false;
        // Before Android N streams are unavailable, so a plain loop does the lookup; this branch
        // additionally requires myAgendaMode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            for (FeedItem fi : locationsAll) {
                if (setDefaultSelected && myAgendaMode) {
                    if (fi.getOrDefault("locationid", "").equalsIgnoreCase(selectedNameId)) {
                        filterName = fi.getOrDefault("locationname", "");
                        filterId = fi.getOrDefault("locationid", "");
                        filterNameText.setText((selectedName));
                        locationFound = true;
                        break;
                    }
                }
            }
        } else {
            if (setDefaultSelected && locationsAll.size() > 0 && locationsAll.stream().filter(f -> isSelectedLocation(f)).findFirst().isPresent()) {
                filterName = localItem.getOrDefault("locationname", "");
                filterId = localItem.getOrDefault("locationid", "");
                filterNameText.setText((selectedName));
                locationFound = true;
            }
        }
        if (!locationFound) {
            if (setDefaultSelected) {
                if (locationsAll.size() > 0) {
                    filterName = locationsAll.get(0).get("locationname");
                    filterId = locationsAll.get(0).get("locationid");
                }
            }
        }
    }

    /**
     * Inverse of selectLocation: if filterId appears among the personal agenda locations, the
     * personal pair takes the full-agenda choice, otherwise selectedName becomes null so callers
     * pick a default.
     */
    private void selectLocationFromRows(boolean setDefaultSelected) {
        FeedItem localItem = new FeedItem();
        localItem.put("locationname", filterName);
        localItem.put("locationid", filterId);

        boolean locationFound = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            for (FeedItem fi : locationsFromAgenda) {
                if (fi.getOrDefault("locationid", "").equalsIgnoreCase(filterId)) {
                    selectedName = fi.getOrDefault("locationname", "");
                    selectedNameId = fi.getOrDefault("locationid", "");
                    filterNameText.setText((filterName));
                    if (fi.getOrDefault("locationid", "").equalsIgnoreCase(selectedNameId)) {
                        locationFound = true;
                    }
                    break;
                }
            }
        } else {
            if (locationsFromAgenda.size() > 0 && locationsFromAgenda.stream().filter(f -> isFilterLocation(f)).findFirst().isPresent()) {
                selectedName = localItem.getOrDefault("locationname", "");
                selectedNameId = localItem.getOrDefault("locationid", "");
                filterNameText.setText((filterName));
                if (locationsFromAgenda.size() > 0 && locationsFromAgenda.stream().filter(f -> isSelectedLocation(f)).findFirst().isPresent()) {
                    locationFound = true;
                }
            }
        }
        if (!locationFound) {
            selectedName = null;
        }
    }

    /**
     * Order matters: queryTrackTimeline fills tracksAll before queryTracks matches filterName
     * against the agenda tracks.
     */
    private void queryTrackFilters(boolean refresh) {
        queryTrackTimeline(refresh, myAgendaMode);
        queryTracks(refresh, myAgendaMode);
    }

    /**
     * Page 0 is the full agenda and page 1 the personal agenda; any other position returns null.
     */
    private Fragment createFragment(int position) {
        Fragment result = null;
        switch (position) {
            case 0:
                withFilterExtras = false;
                result = createFragmentInternal();
                break;
            case 1:
                withFilterExtras = true;
                result = createFragmentInternal();
                break;
        }
        return result;
    }

    /**
     * Builds a SessionListFragment for the page chosen by withFilterExtras. The personal page uses
     * the personal pair in Location and Track modes and the full-agenda pair otherwise, and gets
     * no speaker id; the full agenda page gets the speaker id from the arguments. load() is called
     * before the fragment is handed to the pager.
     */
    private Fragment createFragmentInternal() {
        BaseFragment sesFragment;
        FeedItem item = new FeedItem();
        String filtername;
        String filterid;
        if (withFilterExtras) {
            if (filterType == FilterType.Location || filterType == FilterType.Track) {
                filterid = selectedNameId;
                filtername = selectedName;
            } else {
                filterid = filterId;
                filtername = filterName;
            }
            item.data.put("filtername", filtername);
            item.data.put("filterid", filterid);
            sesFragment = new SessionListFragment()
                    .configure(filterType, filtername, filterid, eventId, true, this, item, null, fromChat, sourceType);
        } else {
            sesFragment = new SessionListFragment()
                    .configure(filterType, filterName, filterId, eventId, false, this, item, speakerId, fromChat, sourceType);
        }
        sesFragment.load();
        return sesFragment;
    }

    /**
     * Always hides the spinner, hides the month label outside TimeLine mode, and shows the
     * no-content layout only when asked.
     */
    private void showEmptyState(boolean showNoContentLayout) {
        loadingBar.setVisibility(View.GONE);
        if (filterType != FilterType.TimeLine) {
            monthYearText.setVisibility(View.GONE);
        }
        if (showNoContentLayout) {
            noContentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the location dropdown for the current page: agenda locations and the personal id on
     * the personal page, all locations and filterId otherwise. An empty list hides the filter bar;
     * a single entry hides the arrow and the list, since there is nothing to switch to.
     */
    private void updateLocationList() {

        ArrayList<FeedItem> list = null;
        ArrayList<FeedItem> rows = locationsFromAgenda;
        ArrayList<FeedItem> orig = locationsAll;
        String currentVal;
        if (myAgendaMode) {
            filterNameText.setText(selectedName);
            currentVal = selectedNameId;
            filterBar.setVisibility(View.VISIBLE);
            if (rows.size() == 0) {
                filterBar.setVisibility(View.GONE);
                return;
            }
        } else {

            if (orig.size() == 0) {
                filterBar.setVisibility(View.GONE);
                return;
            }
            filterBar.setVisibility(View.VISIBLE);
            filterNameText.setText((filterName));
            currentVal = filterId;
        }
        if (myAgendaMode) {
            list = rows;
        } else {
            list = orig;
        }
        if (list.size() == 1) {
            filterArrow.setVisibility(View.GONE);
            filterList.setVisibility(View.GONE);
            filterList.setAdapter(null);
        } else {
            // initFilterList runs first because it clears the adapter and restores the vertical
            // layout that Topic mode may have replaced.
            initFilterList();
            filterArrow.setVisibility(View.VISIBLE);
            if (filterOpen) {
                filterList.setVisibility(View.VISIBLE);
                if (null != filterList.getAdapter()) {
                    filterList.getAdapter().notifyDataSetChanged();
                }
                overlayView.setVisibility(View.VISIBLE);
            }

            filterList.setAdapter(null);
            // The current id is passed so the adapter can mark the active row.
            FilterNameAdapter adapterLocations = new FilterNameAdapter(this, list, filterType, currentVal);
            filterList.setAdapter(adapterLocations);
        }
    }

    /**
     * Builds the timeline: a date strip limited to session days and a multi-select topic filter.
     * The first and last session days bound the calendar range, and the default day is today when
     * today has sessions, else the first day. The calendar is built once and later calls only
     * reselect dates; the group list is rebuilt every time.
     */
    private void setupTimeline() {

        LinkedHashMap<String, String> originSelectionMap;
        ArrayList<Calendar> dateList = getSessionDates();

        Calendar[] calendarToArray = dateList.toArray(new Calendar[dateList.size()]);
        // Without any dated sessions both timeline rows are hidden and neither the calendar nor
        // the groups are set up.
        if (dateList.size() == 0) {
            datesLayout.setVisibility(View.GONE);
            timeLineFilterLayout.setVisibility(View.GONE);
            return;
        } else {
            datesLayout.setVisibility(View.VISIBLE);
            timeLineFilterLayout.setVisibility(View.VISIBLE);
            datesLayout.setBackgroundColor(Localizer.getColor("navbarColor"));
        }

        Calendar startDate = dateList.get(0);
        Calendar endDate = dateList.get(dateList.size() - 1);
        Calendar defaultDate = startDate;

        // On repeat calls the existing calendar is reset to the first day, then moved to today
        // when today has sessions.
        if (calendarController != null) {
            monthYearText.setVisibility(View.VISIBLE);
            calendarController.selectDate(startDate, true);
            monthYearText.setText(
                    DateFormat.format("MMMM yyyy", startDate.getTime()).toString().toUpperCase()
            );
            if (todayHasSessions) {
                defaultDate = selectedCalendar;
                Calendar today = Calendar.getInstance();
                calendarController.setTodaySelected(true);
                filterId = DateFormat.format("yyyy-MM-dd", today.getTime()).toString();
                setPosition("", "");
            } else {
                defaultDate = startDate;
            }
        } else if (todayHasSessions) {
            defaultDate = selectedCalendar;
        } else {
            defaultDate = startDate;
        }

        monthYearText.setText(
                DateFormat.format("MMMM yyyy", defaultDate.getTime()).toString().toUpperCase()
        );
        // The chosen default day becomes the date filter; the today branch below can overwrite it
        // after the calendar is built.
        filterId = DateFormat.format("yyyy-MM-dd", defaultDate.getTime()).toString();

        if (calendarController == null) {
            // Shows seven days at a time; hideDisabledDates with setEnabledDates limits the strip
            // to the session days collected above.
            calendarController = new HorizontalCalendar.HorizontalCalendarBuilder(rootView, calendarView.getId())
                    .setRange(startDate, endDate)
                    .setVisibleDays(7)
                    .useDefaults()
                    .setWeekdayFormat("EEE")
                    .setDayNumberFormat("d")
                    .setMonthFormat("EEE")
                    .setShowTopBar(true)
                    .setTodaySelected(false)
                    .setTextColors(Localizer.getColor("navigationColor"), Localizer.getColor("navigationColor"))
                    .setSelectedColor(Localizer.getColor("navigationColor"))
                    .setSelectedTextColor(Color.WHITE)
                    .hideDisabledDates()
                    .setSelectedDate(defaultDate)
                    .setEnabledDates(calendarToArray)
                    .setDisabledColor(Color.WHITE)
                    .build();
            monthYearText.setVisibility(View.VISIBLE);
            if (todayHasSessions) {
                Calendar today = Calendar.getInstance();
                calendarController.setTodaySelected(true);
                monthYearText.setText(
                        DateFormat.format("MMMM yyyy", today.getTime()).toString().toUpperCase()
                );
                filterId = DateFormat.format("yyyy-MM-dd", today.getTime()).toString();
                setPosition("", "");
            }

            calendarController.setCalendarListener(new DateSelectionListener() {
                @Override
                public void onCalendarEvent() {
                }

                @Override
                public void onDateSelected(Calendar date, int position) {
                    // Each tapped day updates the month label, sets the yyyy-MM-dd date filter,
                    // clears the stored position and reloads the pages.
                    monthYearText.setText(
                            DateFormat.format("MMMM yyyy", date).toString().toUpperCase()
                    );
                    filterId = DateFormat.format("yyyy-MM-dd", date).toString();
                    setPosition("", "");
                    refreshPager();
                }
            });
        }


        // Session groups used by this event's sessions, grouped by group id and sorted by
        // order_value descending then name ignoring case.
        String query = "Select sessiongroups.id,sessiongroups.name,sessiongroups.order_value,sessions.sessiongroupid  FROM sessions  LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid WHERE sessiongroups.eventid == '" + eventId + "'  GROUP BY sessions.sessiongroupid order by sessiongroups.order_value DESC,sessiongroups.name COLLATE NOCASE ASC ";
        Cursor c = DataStore.getDatabase().rawQuery(query, null);

        ArrayList<FeedItem> sessionGroups = new ArrayList<FeedItem>();
        FeedItem groupNotDefined = new FeedItem();
        if (c != null) {
            boolean hasNotDefined = false;
            originSelectionMap = new LinkedHashMap<>();
            if (c.moveToNext()) {
                do {
                    FeedItem group = new FeedItem(c);
                    // Groups with an empty name are merged into one "not defined" entry, keeping
                    // the id of the last such row; it is added after the named groups.
                    if (StringUtils.isEmpty(group.get("name"))) {
                        hasNotDefined = true;
                        groupNotDefined.data.put("id", group.get("id"));
                        groupNotDefined.data.put("name", Localizer.getString("session_label_sessiongroup_not_defined"));
                    } else {
                        originSelectionMap.put(group.get("id"), group.get("name"));
                        sessionGroups.add(group);
                    }
                } while (c.moveToNext());
            }
            c.close();
            if (hasNotDefined) {
                sessionGroups.add(groupNotDefined);
                originSelectionMap.put(groupNotDefined.get("id"), groupNotDefined.get("name"));
            } else {
                // When meetings are allowed and exist, a "not defined" entry is added even without
                // empty-named groups, carrying no id.
                if (AgendaConfig.isMeetingAllowed(getActivity())) {
                    if (AgendaConfig.hasMeetings()) {
                        groupNotDefined.data.put("name", Localizer.getString("session_label_sessiongroup_not_defined"));
                        originSelectionMap.put(groupNotDefined.get("id"), groupNotDefined.get("name"));
                        sessionGroups.add(groupNotDefined);
                    }
                }
            }

            if (sessionGroups.size() == 0) {
                timeLineFilterLayout.setVisibility(View.GONE);
                return;
            } else {
                timeLineFilterLayout.setVisibility(View.VISIBLE);
            }

            // All groups start selected; refresh false stores the ids in filterName without
            // reloading, since the caller reloads the pages afterwards.
            onSelectionChanged(originSelectionMap, false);
            initFilterList();
            filterList.setAdapter(null);

            TopicAdapter adapterTopic = new TopicAdapter(sessionGroups, this, filterType);

            filterList.setAdapter(adapterTopic);

            // A single group leaves nothing to filter, so the filter toggle text is hidden.
            if (sessionGroups.size() == 1) {
                timeLineFilterText.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Fills the Topic filter bar with a horizontal multi-select group row. Groups are gathered as
     * in setupTimeline, but this query adds +0 so order_value sorts as a number. All groups start
     * selected; with no groups the bar is hidden and nothing else changes.
     */
    private void setupSessionGroups(boolean refresh) {
        String query = "";
        Cursor c;
        LinkedHashMap<String, String> originSelectionMap;
        query = "Select sessiongroups.id,sessiongroups.name,sessiongroups.order_value,sessions.sessiongroupid  FROM sessions  LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid WHERE sessiongroups.eventid == '" + eventId + "'  GROUP BY sessions.sessiongroupid order by sessiongroups.order_value+0 DESC,sessiongroups.name COLLATE NOCASE ASC ";
        c = DataStore.getDatabase().rawQuery(query, null);

        ArrayList<FeedItem> sessionGroups = new ArrayList<FeedItem>();
        FeedItem groupNotDefined = new FeedItem();
        if (c != null) {
            boolean hasNotDefined = false;
            originSelectionMap = new LinkedHashMap<>();
            if (c.moveToNext()) {
                do {
                    FeedItem group = new FeedItem(c);
                    if (StringUtils.isEmpty(group.get("name"))) {
                        hasNotDefined = true;
                        groupNotDefined.data.put("id", group.get("id"));
                        groupNotDefined.data.put("name", Localizer.getString("session_label_sessiongroup_not_defined"));
                    } else {
                        originSelectionMap.put(group.get("id"), group.get("name"));
                        sessionGroups.add(group);
                    }
                } while (c.moveToNext());
            }
            c.close();
            if (hasNotDefined) {
                sessionGroups.add(groupNotDefined);
                originSelectionMap.put(groupNotDefined.get("id"), groupNotDefined.get("name"));
            } else {
                if (AgendaConfig.isMeetingAllowed(getActivity())) {
                    if (AgendaConfig.hasMeetings()) {
                        sessionGroups.add(groupNotDefined);
                        groupNotDefined.data.put("name", Localizer.getString("session_label_sessiongroup_not_defined"));
                        originSelectionMap.put(groupNotDefined.get("id"), groupNotDefined.get("name"));
                    }
                }
            }

            if (originSelectionMap.size() == 0) {
                filterBar.setVisibility(View.GONE);
                return;
            }
            filterBar.setVisibility(View.VISIBLE);
            filterArrow.setVisibility(View.VISIBLE);

            // Joins all group names and ids into filterName/filterId; refresh decides whether the
            // pages reload now.
            onSelectionChanged(originSelectionMap, refresh);

            // The horizontal layout replaces the vertical one from initFilterList until
            // initFilterList runs again.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);

            filterList.setLayoutManager(layoutManager);
            filterList.setBackgroundColor(Color.parseColor("#F4F6F8"));
            filterList.setClipToPadding(false);
            filterList.setPadding(15, 0, 0, 0);

            filterList.setAdapter(null);
            TopicAdapter adapterTopic = new TopicAdapter(sessionGroups, this, filterType);


            filterList.setAdapter(adapterTopic);

        }
    }

    /**
     * Same flow as updateLocationList for tracks, matched by name rather than id, plus the color
     * dot: it takes the color of the entry whose name matches the current selection. The loop sets
     * black on each non-matching entry before the match, so a name missing from the list leaves
     * the dot black.
     */
    private void updateTrackList() {

        ArrayList<FeedItem> list = new ArrayList<>();
        ArrayList<FeedItem> rows = new ArrayList<>();

        rows = tracksFromAgenda;
        ArrayList<FeedItem> orig = tracksAll;
        if (myAgendaMode) {
            filterBar.setVisibility(View.VISIBLE);
            filterNameText.setText(selectedName);
            if (rows.size() == 0) {
                filterBar.setVisibility(View.GONE);
                return;
            }
        } else {

            filterBar.setVisibility(View.VISIBLE);
            filterNameText.setText(filterName);
            if (orig.size() == 0) {
                filterBar.setVisibility(View.GONE);
                return;
            }
        }
        trackColorDot.setVisibility(View.VISIBLE);
        if (myAgendaMode) {
            list = rows;
        } else {
            list = orig;
        }
        String filterNameSelected;
        if (!myAgendaMode) {
            filterNameSelected = filterName;
        } else {
            filterNameSelected = selectedName;
        }
        Log.d("Selected Track ismyagenda ", myAgendaMode + " " + filterNameSelected);

        // Unreachable with an empty list, because both branches above return when their list is
        // empty.
        if (list.size() < 1) return;

        if (list.size() > 0) {
            for (FeedItem item : list) {
                if (item.getOrDefault("name", "").equalsIgnoreCase(filterNameSelected)) {
                    if (item.has("color")) {
                        trackCircle.setColor(Color.parseColor(item.get("color")));
                    } else {
                        trackCircle.setColor(ContextCompat.getColor(getActivity(), R.color.black));
                    }
                    break;
                } else {
                    trackCircle.setColor(ContextCompat.getColor(getActivity(), R.color.black));
                }
            }
        } else {
            trackCircle.setColor(ContextCompat.getColor(getActivity(), R.color.black));
        }


        if (list.size() == 1) {
            filterArrow.setVisibility(View.GONE);
            filterList.setVisibility(View.GONE);
            filterList.setAdapter(null);
        } else {
            initFilterList();
            filterArrow.setVisibility(View.VISIBLE);
            if (filterOpen) {
                filterList.setVisibility(View.VISIBLE);
                if (null != filterList.getAdapter()) {
                    filterList.getAdapter().notifyDataSetChanged();
                }
                overlayView.setVisibility(View.VISIBLE);
            }

            filterList.setAdapter(null);
            // The adapter receives the selected track name, not an id, to mark the active row.
            FilterNameAdapter adapterTrackNames = new FilterNameAdapter(this, list, filterType, filterNameSelected);


            filterList.setAdapter(adapterTrackNames);
        }
    }

    @Override
    public void postRefresh(boolean forceFetch) {
        // Posts the refresh to the Looper of the calling thread so it runs after the current work
        // on that thread finishes. Only Location and Track modes are re-synced and reloaded.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (filterType == FilterType.Location) {
                    if (myAgendaMode) {
                        queryLocations(true);
                        if (selectedName == null) {
                            setLocationFilter(true);
                        }
                        loadLocationSelection(true);
                    } else {
                        // On the full agenda page loadLocationSelection(false) only reloads
                        // locationsAll; the agenda locations are then re-queried and mapped to
                        // filterId.
                        loadLocationSelection(false);
                        queryLocations(true);
                        if (selectedName == null) {
                            setLocationFilter(true);
                        }
                    }
                    updateLocationList();
                }

                if (filterType == FilterType.Track) {
                    if (myAgendaMode) {
                        queryTracks(true, myAgendaMode);
                        if (selectedName == null) {
                            setTrackFilter(true);
                        }
                        queryTrackTimeline(true, myAgendaMode);
                    } else {
                        // refresh false reloads tracksAll without changing filterName before the
                        // agenda tracks are re-matched.
                        queryTrackTimeline(false, myAgendaMode);
                        queryTracks(true, myAgendaMode);
                        if (selectedName == null) {
                            setTrackFilter(true);
                        }
                    }
                    updateTrackList();
                }
                if (filterType == FilterType.Track || filterType == FilterType.Location) {
                    refreshPager();
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //putting actionbar text specially for both(mixed) type session
        String option = AgendaConfig.getInstance().getDisplayType();
        // A null display type is treated as "both".
        if (option == null) option =  "both";
        if (option.equalsIgnoreCase("both")) {
            // Html.fromHtml with FROM_HTML_MODE_LEGACY is the API 24 form; older devices use the
            // deprecated one-argument overload. Single-type layouts re-parse the existing toolbar
            // title as HTML.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                ((TCActivity) getActivity()).getToolbar().setTitle(Html.fromHtml(Localizer.getString("agenda_title_sessions")));
            else
                ((TCActivity) getActivity()).getToolbar().setTitle(Html.fromHtml(Localizer.getString("agenda_title_sessions"), Html.FROM_HTML_MODE_LEGACY));
        } else {
            String title = ((TCActivity) getActivity()).getToolbar().getTitle().toString();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                ((TCActivity) getActivity()).getToolbar().setTitle(Html.fromHtml(title));
            else
                ((TCActivity) getActivity()).getToolbar().setTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));

        }
    }

    /**
     * Runs once per fragment: when the current and the configured default mode are both Track, or
     * both Location, the lists are reloaded, the first entries are chosen as defaults, and the
     * pages reload. queryTracks(false) first sets selectedName to null so setTrackFilter picks
     * fresh defaults.
     */
    @Override
    public void refreshOnFocus() {
        FilterType defaultFilterType = AgendaConfig.getInstance().getDefaultFilterType();
        if (filterType == FilterType.Track && (defaultFilterType == FilterType.Track) &&  !hasRefreshed) {
            hasRefreshed = true;
            queryTracks(false, myAgendaMode);
            setTrackFilter(false);
            updateTrackList();
            refreshPager();
        }
        if (filterType == FilterType.Location && (defaultFilterType == FilterType.Location)   &&  !hasRefreshed) {
            hasRefreshed = true;
            queryLocations(false);
            setLocationFilter(false);
            updateLocationList();
            refreshPager();
        }
    }

    /**
     * True when any session of the event has a non-empty location id; the LEFT OUTER JOIN also
     * counts ids without a matching locations row, and grouping by name ignores case.
     */
    private boolean hasLocations() {
        String sql = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname,locations.sortorder " +
                "from sessions LEFT OUTER  JOIN locations ON sessions.locationid=locations.id WHERE sessions.eventid  =='" + eventId + "' " +
                "AND  NULLIF(sessions.locationid, '') IS NOT NULL ) GROUP BY locationname COLLATE NOCASE ORDER BY  sortorder+0 desc,locationname ASC";

        // personal agenda views also include confirmed meeting locations
        if (AgendaConfig.getInstance().getDisplayType().equalsIgnoreCase("both") ||
                AgendaConfig.getInstance().getDisplayType().equalsIgnoreCase("myagenda")) {
            sql = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname,locations.sortorder " +
                    "from sessions LEFT OUTER  JOIN locations ON sessions.locationid=locations.id WHERE sessions.eventid  =='" + eventId + "' " +
                    "\nAND  NULLIF(sessions.locationid, '') IS NOT NULL AND sessions.meeting = '0' UNION Select DISTINCT meetings.location AS locationid,meetings.location AS locationname,Null AS sortorder from sessions meetings JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid =='" + SessionManager.getAttendeeId(getActivity()) + "' " +

                    "WHERE meetings.eventid  =='" + eventId + "' AND NULLIF(meetings.location, '') IS NOT NULL AND meetings.meeting = '1' " +
                    "ORDER BY locationid desc ,locationname DESC) GROUP BY locationname COLLATE NOCASE ORDER BY sortorder+0 DESC ,locationname ASC";
        }

        // Only the presence of a row is used; the sort and grouping do not affect the answer.
        return DataStore.queryList(sql).size() > 0;
    }
    /**
     * Provides one or two SessionListFragment pages and, on each refresh, hands them the current
     * filter instead of recreating them.
     */
    public class AgendaPagerAdapter extends FragmentStatePagerAdapter {
        private int pageCount;
        private SessionListFragment currentFragment;
        /**
         * The constructor argument is not read; the page count comes from the enclosing fragment's
         * displayType: 2 for "both", 1 for "agenda" or "myagenda", and 0 for null or any other
         * value.
         */
        public AgendaPagerAdapter(FragmentManager fm, String displayType) {
            super(fm);
            if (AgendaFragment.this.displayType !=null) {
                if (AgendaFragment.this.displayType.equalsIgnoreCase("both")) {
                    pageCount = 2;
                } else if (AgendaFragment.this.displayType.equalsIgnoreCase
                        ("myagenda")) {
                    pageCount = 1;
                } else if (AgendaFragment.this.displayType.equalsIgnoreCase
                        ("agenda")) {
                    pageCount = 1;
                }
            }
        }
        /**
         * Records the fragment most recently created by getItem, which the in-place SearchView
         * filters.
         */
        private void setCurrentFragment(Fragment f) {
            currentFragment = (SessionListFragment) f;
        }

        public SessionListFragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public Fragment getItem(int position) {
            // A single "myagenda" page still gets the personal fragment (createFragment(1)) even
            // though it sits at position 0.
            if (pageCount == 1) {
                if (AgendaFragment.this.displayType.equalsIgnoreCase
                        ("myagenda")) {
                    Fragment fragment =
                            AgendaFragment.this.createFragment(1);
                    setCurrentFragment(fragment);
                    return fragment;
                } else  if (AgendaFragment.this.displayType.equalsIgnoreCase
                        ("agenda")) {
                    Fragment fragment =
                            AgendaFragment.this.createFragment(0);
                    setCurrentFragment(fragment);
                    return fragment;
                }
            } else {
                Fragment fragment =
                        AgendaFragment.this.createFragment(position);
                setCurrentFragment(fragment);
                return fragment;
            }
            return null;
        }
        /**
         * Called for every live page by notifyDataSetChanged. It builds the filter item (name, id
         * and stored position) and applies it to the page; pages that report usesSelectedName get
         * the personal pair in Location and Track modes. Returning the default position keeps the
         * page instance.
         */
        @Override
        public int getItemPosition(Object object) {
            if (object instanceof SessionListFragment) {
                FeedItem item = new FeedItem();
                String filtername;
                String filterid;
                if (filterType == FilterType.Location || FilterType.Track == filterType) {
                    if (((SessionListFragment) object).usesSelectedName()) {
                        filterid = selectedNameId;
                        filtername = selectedName;
                    } else {
                        filterid = filterId;
                        filtername = filterName;
                    }
                } else {
                    filterid = filterId;
                    filtername = filterName;
                }
                item.data.put("filtername", filtername);
                item.data.put("filterid", filterid);
                item.data.put("posx", posX);
                item.data.put("posy", posY);
                ((SessionListFragment) object).applyFilter(filterType, item);
            }
            return super.getItemPosition(object);
        }
        @Override
        public int getCount() {

            return pageCount;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 is titled with agenda_title_sessions and position 1 with
            // agenda_title_myagenda; other positions get a null title.
            CharSequence text = null;
            switch (position) {
                case 0:
                    FeedItem feedItem = DataStore.queryFirst("launchers", "moduletypeid =? AND eventid =?", new String[]{LauncherUtils.TYPE_AGENDA, AgendaFragment.this.eventId});
                    String titleText = feedItem.get("title");
                    text = Localizer.getString("agenda_title_sessions");
                    break;
                case 1:
                    text = Localizer.getString("agenda_title_myagenda");
                    break;
            }
            return text;
        }
    }
}
