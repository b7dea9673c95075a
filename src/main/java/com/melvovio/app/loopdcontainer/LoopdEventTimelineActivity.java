/*
 * Shows a timeline of events for the current session user: events whose date range covers today go
 * into a horizontal card carousel, and all others go into a list grouped under month headers.
 * onCreate builds both lists once from EventLoader. The options menu adds a search box whose text
 * drives EventAdapter.filter, and filter installs a new adapter on the list holding either the
 * full list or the matches. The click handler and filter share filteredItems, so a tap maps its
 * position into the same list the visible adapter shows. Tapping an event stores its id in
 * EventSession and opens LoopdSplashActivity, and a store button appears when UpdateChecker
 * reports an update.
 */
package com.melvovio.app.loopdcontainer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.EventLoader;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app.utils.UpdateChecker;
import com.melvovio.app300000914.R;

import database.DataStore;
import eventcards.EventCardAdapter;
import localization.Localizer;
import pagerindicator.IndicatorBinder;

import cz.intik.overflowindicator.OverflowPagerIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LoopdEventTimelineActivity extends BaseActivity {
    private ListView eventListView;
    private EventAdapter adapter;
    private LinearLayout updateBox;
    private MenuItem searchItem;
    /**
     * Mixed list of month header Strings and event FeedItems, in the order the list view shows
     * them when no search is active.
     */
    private List items = new ArrayList();
    private TextView updateText;
    private Button updateButton;
    private String userToken = null;
    /**
     * Matches of the latest non-empty search. While it is non-empty, clicks index into it instead
     * of items.
     */
    private List filteredItems = new ArrayList();
    /**
     * Today's date as a yyyyMMdd integer, so 15 March 2024 gives 20240315 and date ranges compare
     * as plain ints.
     */
    private int today;

    /**
     * useToolbar and the session refresh come before super.onCreate, so anything the base class
     * does during creation sees them. The view lookups below need setContentView to have run
     * first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        userToken = EventSession.getInstance().getUserToken();

        useToolbar = true;
        EventSession.getInstance().refresh();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loopd_events);
        UiHelper.setupToolbarDefault(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Calendar cal = Calendar.getInstance();
        // A fixed English locale keeps the output in plain digits that Integer.parseInt accepts.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        today = Integer.parseInt(format.format(cal.getTime()));

        List<FeedItem> carouselItems = new ArrayList<>();
        List<FeedItem> events = EventLoader.getEvents(userToken, true);
        for (FeedItem event : events) {
            FeedItem venue = DataStore.findItem("venues", "eventid", event.getOrDefault("id", ""));
            // The venue name is stored as address, which the list cell shows and the search also
            // matches.
            event.data.put("address", venue.getOrDefault("name", null));

            // Stripping dashes turns "2024-03-10" into 20240310, comparable with today, and a
            // missing date becomes 0. An event from 20240310 to 20240320 is active on 20240315,
            // while one with no dateto gets to = 0 and never counts as active.
            int from = Integer.parseInt(event.getOrDefault("datefrom", "0").replace("-", ""));
            int to = Integer.parseInt(event.getOrDefault("dateto", "0").replace("-", ""));
            if(from <= today && today <= to) {
                // event is currently active

                carouselItems.add(event);
            }
            else {
                // A header is added only the first time its month appears. Later events of that
                // month are appended at the end of the list, so they sit under that header only
                // when events arrive in date order.
                String title = formatMonth(event.getOrDefault("datefrom", ""));

                if(!items.contains(title)) items.add(title);

                items.add(event);
            }
        }

        eventListView = (ListView) findViewById(R.id.listView);
        adapter = new EventAdapter(this, items);
        eventListView.setAdapter(adapter);
        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Picks the list the visible adapter holds: after a search with results that is
                // filteredItems, otherwise the full list. Header strings fail the FeedItem check
                // and a tap on them does nothing.
                Object item;
                if (filteredItems.size() > 0) {
                    item = filteredItems.get(position);
                } else {
                    item = items.get(position);
                }

                if (item instanceof FeedItem) {
                    FeedItem event = (FeedItem) item;
                    Intent intent = new Intent(LoopdEventTimelineActivity.this,
                            LoopdSplashActivity.class);
                    intent.putExtra(LoopdSplashActivity.EXTRA_FROM_TIMELINE, true);
                    intent.putExtra("eventid", event.getString("id"));
                    // The session's event id is set before the splash screen starts, alongside the
                    // eventid extra.
                    EventSession.getInstance().setEventId(LoopdEventTimelineActivity.this, event.getString("id"));
                    startActivity(intent);
                }

            }
        });

        RecyclerView carousel = (RecyclerView) findViewById(R.id.recyclerView);
        carousel.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        carousel.setLayoutManager(layoutManager);
        carousel.setAdapter(new EventCardAdapter(this, carouselItems));

        // Page indicator  
        OverflowPagerIndicator indicator = (OverflowPagerIndicator) findViewById(R.id.view_pager_indicator);
        // The page indicator is attached only when there are at least two active events to swipe
        // between. With zero or one card it is hidden.
        if(carouselItems.size() > 1) {
            indicator.attachToRecyclerView(carousel);
            new IndicatorBinder(indicator).bind(carousel);
        } else {
            indicator.setVisibility(View.GONE);
        }

        updateText = findViewById(R.id.text_view_update_text);
        UiHelper.applyLatoFont(updateText);
        updateText.setTextColor(Localizer.getColor("textcolor"));
        updateText.setText(Localizer.getString("update_app_label_update_available_android"));
        updateButton = findViewById(R.id.button_update_text);
        updateButton.setText(Localizer.getString("update_app_action_update"));
        updateButton.setTextColor(Localizer.getColor("textcolorButtons"));
        updateButton.setBackgroundColor(Localizer.getColor("buttonBackgroundColor"));
        updateBox = findViewById(R.id.linear_update_box);
        if (UpdateChecker.isUpdateAvailable(this)) {
            updateBox.setVisibility(View.VISIBLE);
        }
        else {
            updateBox.setVisibility(View.GONE);
        }
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = view.getContext().getPackageName();
                try {
                    // The market: URI opens the Play Store app. When no app handles it,
                    // ActivityNotFoundException leads to the web page for the same package
                    // instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

    }

    /**
     * Expanding the search hides the top_part view and collapsing restores it. Both submit and
     * every text change run the filter, so the list narrows as the user types.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_search, menu);

        searchItem = menu.findItem(R.id.search);
        searchItem.setIcon(UiHelper.tintDrawable(searchItem.getIcon(), Localizer.getColor("navigationColor")));

        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchItem.setVisible(true);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                findViewById(R.id.top_part).setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                findViewById(R.id.top_part).setVisibility(View.VISIBLE);
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (adapter != null) {
                    adapter.filter(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter != null) {
                    adapter.filter(newText);
                }
                return true;
            }
        });


        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Renders FeedItems as event cells and leaves other entries, the month header strings, to the
     * base ItemAdapter. Its items field is the list it was built with, while filter always reads
     * the activity's full items list.
     */
    private class EventAdapter extends TCObject.ItemAdapter {
        private List items;
        private LayoutInflater layoutInflater;

        public EventAdapter(Context context, List objects) {
            super(context, objects);
            items = objects;
            layoutInflater = getLayoutInflater();
        }

        /**
         * Installs a fresh adapter over newList rather than changing its own list. The activity's
         * adapter field keeps pointing at the original, which is the one the search box keeps
         * calling.
         */
        public void replaceItems(List newList) {
            eventListView.setAdapter(null);
            eventListView.setAdapter(new EventAdapter(getContext(), newList));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = items.get(position);

            // This is an exact class comparison, so only plain FeedItem entries get the event cell
            // and anything else falls through to the base view.
            if (item.getClass() == FeedItem.class) {
                FeedItem feeditem = (FeedItem) item;

                View cell = layoutInflater.inflate(R.layout.cell_loopd_event_cell, parent, false);

                TextView name = (TextView) cell.findViewById(R.id.text);
                TextView location = (TextView) cell.findViewById(R.id.location);
                TextView startDate = (TextView) cell.findViewById(R.id.event_start_date);
                TextView endDate = (TextView) cell.findViewById(R.id.event_end_date);
                ImageView eventLogo = (ImageView) cell.findViewById(R.id.icon);
                TextView initialsView = (TextView) cell.findViewById(R.id.initial);

                name.setText(feeditem.getString("name"));
                // Events without an address hide the whole location row rather than showing empty
                // text.
                if (feeditem.has("address")) {
                    location.setText(feeditem.getString("address"));
                }
                else {
                    cell.findViewById(R.id.location_wrapper).setVisibility(View.GONE);
                }
                String start = feeditem.getOrDefault("datefrom", "");
                String end = feeditem.getOrDefault("dateto", "");

                startDate.setText(formatWeekday(start));

                // Single-day events, and events without an end date, show only the start date.
                if (start.equals(end) || end.isEmpty()) {
                    endDate.setVisibility(View.GONE);
                } else {
                    // The dash goes on its own line above the formatted end date.
                    endDate.setText("-\n" + formatWeekday(end));
                }
                // A logo URL replaces the initials. Without one, the name's initials are shown,
                // and if the name yields none the initials view is left as the layout set it.
                if (feeditem.has("eventlogo")) {
                    initialsView.setVisibility(View.GONE);
                    eventLogo.setVisibility(View.VISIBLE);
                    ImageLoader.load(eventLogo, feeditem.getString("eventlogo"));
                } else {
                    eventLogo.setVisibility(View.GONE);

                    String initials = StringUtils.getInitial(feeditem.getString("name")).toUpperCase();
                    if (!StringUtils.isEmpty(initials)) {
                        initialsView.setVisibility(View.VISIBLE);
                        initialsView.setText(initials);
                        initialsView.setBackgroundResource(R.drawable.initial_bg_rounded_rectangle);
                    }
                }

                return cell;
            }
            return super.getView(position, convertView, parent);
        }

        /**
         * An empty query clears the matches and reinstalls the full list, which also makes clicks
         * index items again. Otherwise it is a case-insensitive substring match on name or
         * address, so "berl" matches "Berlin Summit". Headers are never matched, and the contains
         * check keeps one copy of each event.
         */
        public void filter(String text) {
            filteredItems.clear();
            if (text.isEmpty()) {
                replaceItems(LoopdEventTimelineActivity.this.items);
            } else {
                text = text.toLowerCase();
                for (Object item : LoopdEventTimelineActivity.this.items) {
                    if (item instanceof FeedItem) {
                        FeedItem feedItem = (FeedItem) item;
                        if ((feedItem.getString("name") != null && feedItem.getString("name").toLowerCase().contains(text))
                                || (feedItem.getString("address") != null && feedItem.getString("address").toLowerCase().contains(text))) {
                            if (!filteredItems.contains(feedItem)) {
                                filteredItems.add(feedItem);
                            }
                        }
                    }
                    replaceItems(filteredItems);
                }
            }
        }
    }

    /**
     * Accepts yyyy-MM-dd or yyyyMMdd. After dashes are removed a value of fewer than 8 digits, such
     * as a missing date, gives null, which formats as empty text. The deprecated Date constructor
     * takes year minus 1900 and a 0-based month, so "2024-03-15" becomes new Date(124, 2, 15) at
     * local midnight.
     */
    private Date parseDate(String yyyymmdd) {
        yyyymmdd = yyyymmdd.replace("-", "");
        if (yyyymmdd.length() < 8)
            return null;

        int y = Integer.parseInt(yyyymmdd.substring(0, 4));
        int m = Integer.parseInt(yyyymmdd.substring(4, 6));
        int d = Integer.parseInt(yyyymmdd.substring(6, 8));

        return new Date(y-1900, m-1, d);
    }
    /**
     * Gives the text for each cell's start and end dates.
     */
    private String formatWeekday(String yyyymmdd) {
        return DateFormatter.format(parseDate(yyyymmdd), "EEE d");
    }
    /**
     * Gives the text of the month headers that group the events not active today.
     */
    private String formatMonth(String yyyymmdd) {
        return DateFormatter.format(parseDate(yyyymmdd), "MMMM yyyy");
    }
}
