/*
 * Builds one agenda list from the local sessions table. querySessions turns the filter type,
 * filter id or name, the my-agenda flag, the speaker and the search text into one SQL query with
 * bound arguments. load() then interleaves header rows wherever the day (or first letter) changes,
 * and show() refreshes the RecyclerView. applyFilter, filterBySearch and each agenda toggle re-run
 * load(), which reports back through the callback; the rows list holds header and session items
 * alike and is read directly by the adapter.
 */
package com.melvovio.app.modules.agenda;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app300000914.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import callbacks.SessionListCallback;
import database.DataStore;
import localization.Localizer;
import session.SessionManager;

/**
 * One agenda page: the event's sessions (or the attendee's own agenda) narrowed by the agenda's filter — day,
 * alphabet, location, track, session groups, a timeline day, meetings — and by the search text, with a header
 * per day (or letter) and an add/remove button per session for signed-in attendees. Opened on its own with the
 * extra "issearch" it is the agenda's search screen.
 */
public class SessionListFragment extends BaseFragment {
    /**
     * Start date that marks a session without a date; querySessions leaves such sessions out of
     * every list.
     */
    private static final String NO_DATE = "0000-00-00 00:00:00";

    /**
     * Day is also the fallback whenever configure or applyFilter receives a null filter type.
     */
    private AgendaFragment.FilterType filterType = AgendaFragment.FilterType.Day;
    private String filterName;
    private String filterId;
    private String eventId;
    private boolean myAgenda;
    private SessionListCallback callback;
    private String speakerId;
    /**
     * Kept trimmed and never null, so querySessions can test isEmpty without a null check.
     */
    private String searchText = "";
    private boolean searchScreen;
    private final List<FeedItem> rows = new ArrayList<>();
    private RecyclerView list;
    private View noContent;

    public SessionListFragment() {
    }

    /**
     * Sets the page's filter and source. Returns this so the call can be chained where the
     * fragment is created.
     */
    public BaseFragment configure(AgendaFragment.FilterType filterType, String filterName, String filterId, String eventId,
                                  boolean myAgenda, SessionListCallback callback, FeedItem extras, String speakerId,
                                  boolean fromChat, String sourceType) {
        this.filterType = filterType == null ? AgendaFragment.FilterType.Day : filterType;
        this.filterName = filterName;
        this.filterId = filterId;
        this.eventId = eventId;
        this.myAgenda = myAgenda;
        this.callback = callback;
        this.speakerId = speakerId;
        return this;
    }

    /** The my-agenda page filters locations and tracks by the agenda's own selection. */
    public boolean usesSelectedName() {
        return myAgenda;
    }

    public void applyFilter(AgendaFragment.FilterType filterType, FeedItem filter) {
        this.filterType = filterType == null ? AgendaFragment.FilterType.Day : filterType;
        filterName = filter.get("filtername");
        filterId = filter.get("filterid");
        load();
    }

    public void filterBySearch(String text) {
        // A null search clears it; surrounding spaces are dropped, so a text of only spaces
        // searches nothing.
        searchText = text == null ? "" : text.trim();
        load();
    }

    @Override
    public void load() {
        // Sessions come back ordered by date and time (or by name for Alpha), so equal headers are
        // adjacent and one header per run is enough.
        List<FeedItem> sessions = querySessions();
        rows.clear();
        String lastHeader = null;
        for (FeedItem session : sessions) {
            String header = header(session);
            // A header row is a FeedItem holding just the key "header", which is how the adapter
            // tells the two kinds apart. Example: three sessions over two days give a day-one
            // header, two sessions, a day-two header, then one session.
            if (!header.equals(lastHeader)) {
                FeedItem headerRow = new FeedItem();
                headerRow.put("header", header);
                rows.add(headerRow);
                lastHeader = header;
            }
            rows.add(session);
        }
        // Before onCreateView the list is null and show() does nothing, but rows are already
        // filled for when the view is built.
        show();
        if (callback != null) {
            // True marks an ordinary load; the toggle handler below sends false after an agenda
            // change.
            callback.onDataLoaded(true);
        }
    }

    private List<FeedItem> querySessions() {
        List<String> args = new ArrayList<>();
        // Only top-level sessions are listed: a parentid that is NULL, empty or '0' marks a
        // session that is not part of another.
        StringBuilder sql = new StringBuilder("SELECT sessions.* FROM sessions WHERE sessions.eventid = ?"
                + " AND sessions.startdate != '" + NO_DATE + "' AND (sessions.parentid IS NULL OR sessions.parentid IN ('', '0'))");
        args.add(eventId);
        // Without an activity the attendee id is empty, so the meetings subquery matches nothing.
        String attendeeId = getActivity() == null ? "" : SessionManager.getAttendeeId(getActivity());
        if (filterType == AgendaFragment.FilterType.MEETINGS) {
            // Meetings appear only when persprog holds them for this attendee with a status ending
            // in 'onfirmed'; every other filter type leaves meetings out entirely.
            sql.append(" AND sessions.meeting = '1' AND sessions.id IN (SELECT sessionid FROM persprog"
                    + " WHERE attendeeid = ? AND meetingstatus LIKE '%onfirmed')");
            args.add(attendeeId);
        } else {
            sql.append(" AND (sessions.meeting IS NULL OR sessions.meeting != '1')");
        }
        if (myAgenda) {
            sql.append(" AND sessions.id IN (SELECT sessionid FROM myagenda WHERE registrantid = ?)");
            args.add(AgendaTracker.getRegistrantId());
        }
        if (!StringUtils.isEmpty(speakerId)) {
            sql.append(" AND sessions.id IN (SELECT sessionid FROM speaker_session WHERE speakerid = ?)");
            args.add(speakerId);
        }
        // A location filter id equal to the localized not-defined label followed by "id" stands
        // for sessions without a location; an empty id adds no location condition.
        String notDefinedLocation = Localizer.getString("session_label_location_not_defined") + "id";
        switch (filterType) {
            case Location:
                if (notDefinedLocation.equals(filterId)) {
                    sql.append(" AND (sessions.locationid IS NULL OR sessions.locationid IN ('', '0'))");
                } else if (!StringUtils.isEmpty(filterId)) {
                    sql.append(" AND sessions.locationid = ?");
                    args.add(filterId);
                }
                break;
            case Track:
                // An empty track id lists the sessions that belong to no track, unlike Location,
                // where an empty id means no filter.
                if (StringUtils.isEmpty(filterId)) {
                    sql.append(" AND sessions.id NOT IN (SELECT sessionid FROM sessiontracks)");
                } else {
                    sql.append(" AND sessions.id IN (SELECT sessionid FROM sessiontracks WHERE trackid = ?)");
                    args.add(filterId);
                }
                break;
            case Topic:
                appendGroups(sql, args, filterId);
                break;
            case TimeLine:
                // For TimeLine the filter id is a day compared with SQLite's date() of the start
                // date, and the filter name carries the session groups.
                if (!StringUtils.isEmpty(filterId)) {
                    sql.append(" AND date(sessions.startdate) = ?");
                    args.add(filterId);
                }
                appendGroups(sql, args, filterName);
                break;
            default:
                break;
        }
        if (!searchText.isEmpty()) {
            sql.append(" AND sessions.name LIKE ?");
            // The search text is bound as an argument inside % wildcards, so it matches anywhere
            // in the name and quotes in it cannot change the SQL; % and _ typed by the user still
            // act as wildcards.
            args.add("%" + searchText + "%");
        }
        // Alpha sorts by name ignoring case so its letter headers stay grouped; every other type
        // sorts chronologically, with ties broken by name.
        sql.append(filterType == AgendaFragment.FilterType.Alpha
                ? " ORDER BY sessions.name COLLATE NOCASE" : " ORDER BY sessions.startdate, sessions.starttime, sessions.name");
        List<FeedItem> found = new ArrayList<>();
        android.database.Cursor c = DataStore.getDatabase().rawQuery(sql.toString(), args.toArray(new String[0]));
        try {
            while (c.moveToNext()) {
                found.add(new FeedItem(c));
            }
        } finally {
            // The cursor is closed even if building a FeedItem throws.
            c.close();
        }
        return found;
    }

    /** Narrows to the session groups listed (comma-separated ids; the not-defined label stands for no group). */
    private static void appendGroups(StringBuilder sql, List<String> args, String groups) {
        // No groups means no condition, so sessions of every group pass.
        if (StringUtils.isEmpty(groups)) {
            return;
        }
        String notDefined = Localizer.getString("session_label_sessiongroup_not_defined");
        List<String> conditions = new ArrayList<>();
        // Replacing the label with a comma removes it from the id list. Example: "12,<label>,7"
        // becomes "12,,,7", which yields ids 12 and 7 once the empty pieces are skipped, plus the
        // no-group condition below.
        for (String id : groups.replace(notDefined, ",").split(",")) {
            if (!id.trim().isEmpty()) {
                conditions.add("sessions.sessiongroupid = ?");
                args.add(id.trim());
            }
        }
        if (groups.contains(notDefined)) {
            conditions.add("sessions.sessiongroupid IS NULL OR sessions.sessiongroupid IN ('', '0')");
        }
        if (!conditions.isEmpty()) {
            // All conditions are OR'ed inside one pair of parentheses, so they act as a single
            // term among the query's ANDs.
            sql.append(" AND (").append(String.join(" OR ", conditions)).append(")");
        }
    }

    private String header(FeedItem session) {
        if (filterType == AgendaFragment.FilterType.Alpha) {
            String name = session.getOrDefault("name", "");
            // An empty name gets the "#" header; otherwise the first character is upper-cased in
            // the device locale.
            return name.isEmpty() ? "#" : name.substring(0, 1).toUpperCase(Locale.getDefault());
        }
        try {
            // Only the leading yyyy-MM-dd part of startdate is parsed; the header shows that date
            // with weekday, day, month name and year.
            return DateFormat.format("EEEE d MMMM yyyy",
                    new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(session.getOrDefault("startdate", ""))).toString();
        } catch (ParseException e) {
            // An unparsable or empty start date becomes its own header text, so such sessions are
            // still listed.
            return session.getOrDefault("startdate", "");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Only the standalone search screen shows the search box, and it takes the event id from
        // its arguments instead of from configure().
        if (args != null && args.getBoolean("issearch")) {
            searchScreen = true;
            eventId = args.getString("eventid");
            Intent result = new Intent();
            result.putExtra("AGENDA_KEY_SEARCH", true);
            // The result is set at once, so it is already in place however the search screen is
            // later left.
            setResult(Activity.RESULT_OK, result);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session_list, container, false);
        list = view.findViewById(R.id.session_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(new SessionAdapter());
        noContent = view.findViewById(R.id.session_no_content);
        ((TextView) view.findViewById(R.id.session_no_content_text)).setText(Localizer.getString("empty_label_nothing_found"));
        EditText search = view.findViewById(R.id.session_search);
        search.setVisibility(searchScreen ? View.VISIBLE : View.GONE);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each text change re-runs the whole query with the new text.
                filterBySearch(s.toString());
            }
        });
        load();
        return view;
    }

    private void show() {
        if (list == null) {
            return;
        }
        list.getAdapter().notifyDataSetChanged();
        // Exactly one of the empty message and the list is visible at a time.
        noContent.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        list.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private boolean inMyAgenda(String sessionId) {
        return DataStore.queryFirst("myagenda", "sessionid = ? AND registrantid = ?",
                new String[]{sessionId, AgendaTracker.getRegistrantId()}).has("sessionid");
    }

    private class SessionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            // View type 0 is a header row, 1 a session.
            return rows.get(position).has("header") ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = viewType == 0 ? R.layout.session_list_header : R.layout.session_list_item;
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final FeedItem row = rows.get(position);
            View view = holder.itemView;
            if (row.has("header")) {
                ((TextView) view).setText(row.get("header"));
                return;
            }
            ((TextView) view.findViewById(R.id.session_title)).setText(row.getOrDefault("name", ""));
            ((TextView) view.findViewById(R.id.session_time)).setText(
                    row.getOrDefault("starttime", "") + " - " + row.getOrDefault("endtime", ""));
            // The location name comes from the locations table when the id matches there,
            // otherwise from the session's own location text.
            FeedItem location = DataStore.findItem("locations", "id", row.getOrDefault("locationid", ""));
            ((TextView) view.findViewById(R.id.session_location)).setText(
                    location.getOrDefault("name", row.getOrDefault("location", "")));
            Button toggle = view.findViewById(R.id.session_agenda_toggle);
            boolean signedIn = getActivity() != null && SessionManager.isLoggedIn(getActivity());
            // The add/remove button is shown only to signed-in users and never on meetings.
            toggle.setVisibility(signedIn && !"1".equals(row.get("meeting")) ? View.VISIBLE : View.GONE);
            // Queried on every bind so the label reflects the stored agenda at that moment.
            final boolean added = inMyAgenda(row.get("id"));
            toggle.setText(added ? R.string.agenda_remove : R.string.agenda_add);
            // Re-enabled on each bind because holders are recycled and may still be disabled from
            // an earlier click.
            toggle.setEnabled(true);
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled to stop repeated taps while the change is sent; the done runnable
                    // reloads the rows, which rebinds and re-enables it.
                    v.setEnabled(false);
                    new AgendaTracker(v.getContext()).change(row.get("id"), !added, new Runnable() {
                        @Override
                        public void run() {
                            // The database now holds the server's agenda, so rebuilding the rows
                            // flips this session's label.
                            load();
                            if (callback != null) {
                                // the other page (sessions / my agenda) shows the change too
                                callback.onDataLoaded(false);
                            }
                        }
                    });
                }
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
