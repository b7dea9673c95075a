/*
 * Lets the user follow or unfollow feed topics from a list. onCreate starts a LoadTopicsTask,
 * which builds a tinted check icon and fetches topics in the background. Its result goes to
 * displayTopics, which switches between the loading, empty and data views, adds a search box for
 * lists longer than ten, and hands the list to TopicAdapter. Tapping a row toggles the
 * subscription through ActivityFeedRepository on a plain thread, or prompts a logged-out user to
 * log in. onResult then flips the item's "Subscribed" value, refreshes the rows and, when
 * notifyResult is set, forwards the topic to an ActivityFeedFragment in contentbox1. The fragment
 * instance is retained, and both the adapter and the task reach it only through weak references.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.ScreenTracker;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app.utils.ViewTextUtils;
import com.melvovio.app300000914.R;

import database.DataStore;
import localization.Localizer;
import session.SessionManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles the screen to select feed topics
 *
 */
public class SelectTopicFragment extends BaseFragment {
    /**
     * Read from the "launcherid" argument and sent with the "followtopic" analytics event. It
     * stays null when that argument is absent.
     */
    private String launcherId;
    /**
     * Set in onViewCreated from the localized "textcolor". It is handed to the adapter when the
     * adapter is first built, and the adapter gives it to every view holder it creates.
     */
    private int textColor;
    /**
     * Whether topic changes are passed back to the activity feed screen
     */
    private boolean notifyResult;

    private EditText searchField;
    private View searchSeparator;
    private RecyclerView recyclerView;
    private TopicAdapter adapter;
    /**
     * Holds the running load so that onDestroy can cancel it.
     */
    private LoadTopicsTask loadTask;

    /**
     * Assigned by LoadTopicsTask.doInBackground and reused by onBindViewHolder for subscribed
     * rows. It is cleared in onDestroyView, after which the binder builds a fresh tinted icon for
     * each row.
     */
    private Drawable checkDrawable;

    private boolean isUserLoggedIn() {
        return SessionManager.isLoggedIn(getContext());
    }

    /**
     * Sets topics on the adapter and applies other neccessary configuration
     */
    private void showTopics(List<FeedItem> topics) {

        // The first call creates the layout manager, divider and adapter. Later calls reuse them
        // and only swap the list, so the divider decoration is never added to the same
        // RecyclerView twice.
        if (adapter == null) {
            // Setup
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            androidx.recyclerview.widget.DividerItemDecoration divider = new androidx.recyclerview.widget.DividerItemDecoration(getContext(), layoutManager
                    .getOrientation());
            recyclerView.addItemDecoration(divider);
            // The adapter keeps this list object as its visible items and copies it into
            // allTopics. Filtering later clears and refills this same list in place.
            adapter = new TopicAdapter(topics, this, textColor);
            recyclerView.setAdapter(adapter);

        } else {
            // Only the visible list is replaced. allTopics, which filtering rebuilds from, still
            // holds the topics from when the adapter was created.
            adapter.setItems(topics);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Displays the loaded topics, if null or empty then shows no content
     */
    private void displayTopics(List<FeedItem> topics) {
        // Results can arrive after the view is gone; with getView() null nothing is touched.
        if (getView() == null) {
            return;
        }

        getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);

        // A null list arrives when the fragment or its context was gone during loading, or when
        // the fetch itself returned null. Both cases show the no-content view.
        if (topics == null || topics.isEmpty()) {
            getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_data).setVisibility(View.GONE);

        } else {
            getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);


            // Search is only shown for longer lists
            final int TOPIC_COUNT_FOR_SEARCH = 10;
            // Example: 10 topics keep the search box hidden, while 11 show it.
            if (TOPIC_COUNT_FOR_SEARCH < topics.size()) {
                searchField.setVisibility(View.VISIBLE);
                searchSeparator.setVisibility(View.VISIBLE);
                searchField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Do nothing
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Do nothing
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The adapter is null again after onDestroyView, and typing then does
                        // nothing.
                        if (adapter == null) {
                            return;
                        }

                        // The query is lowercased here and again in filterTopics. Matching is a
                        // case-insensitive substring test on each topic's "name".
                        String query = searchField.getText().toString().toLowerCase(Locale.getDefault());
                        adapter.filterTopics(query);
                    }
                });
            } else {
                searchField.setVisibility(View.GONE);
                searchSeparator.setVisibility(View.GONE);
            }


            // Runs after the search setup, so the first showTopics call also builds the adapter
            // the search listener relies on.
            showTopics(topics);
        }
    }

    /**
     * Opens the activity feed screen
     */
    private void openActivityFeed() {
        // Open as a standalone screen unless the launcher uses the slide-in view
        boolean standalone = !DataStore.findItem("events", "id", EventSession.getInstance()
                .getEventId()).getOrDefault("launcherview", "").equals("slidein");
        ActivityNavigator.navigate(getActivity(), new Intent(),
                ActivityNavigator.DEFAULT_CONTAINER, Localizer.getString("activityfeed_label_activity_feed"),
                ActivityNavigator.ActivityType.ActivityChild, true, standalone);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ScreenTracker.trackScreen(this, ScreenTracker.getScreenName("103", "list", null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and can add the Next item.
        setHasOptionsMenu(true);
        // A retained instance skips onCreate and onDestroy on configuration changes, so the load
        // below is not restarted when the screen is recreated.
        setRetainInstance(true);

        if (getArguments() != null) {
            notifyResult = getArguments().getBoolean("KEY_NOTIFY_RESULT", false);
        }

        // Cancel a previous task
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // The task holds the fragment only weakly and starts before any view exists. If its result
        // arrives once the view is gone, displayTopics ignores it.
        loadTask = new LoadTopicsTask(this);

        // Execute task
        loadTask.execute();

        // Track where you came from
        if (getArguments() != null) {
            // The analytics event is sent whenever arguments exist, even if launcherId is null.
            launcherId = getArguments().getString("launcherid", null);
            Analytics.instance.trackEvent("launcher", launcherId, "followtopic");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 1 is what onOptionsItemSelected checks to open the activity feed.
        if (!notifyResult) {
            // Next is only shown when no result is passed back
            menu.add(Menu.NONE, 1, Menu.NONE, Localizer.getString("form_action_next"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // These three views are kept in fields because displayTopics and the search listener use
        // them after this method returns.
        View view = inflater.inflate(R.layout.layout_select_topic, container, false);
        recyclerView = view.findViewById(R.id.rv_topics);
        searchField = view.findViewById(R.id.et_search);
        searchSeparator = view.findViewById(R.id.view_search_separator);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling still leads to onCancelled, which passes its result to displayTopics; that
        // returns early when getView() is null.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the adapter makes the next showTopics build a fresh adapter and divider for the
        // RecyclerView of a new view, instead of updating one bound to the old view.
        recyclerView = null;
        adapter = null;
        checkDrawable = null;
        searchSeparator = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 1 is only added when notifyResult is false. Selection is still passed on to super
        // afterwards.
        if (item.getItemId() == 1) {
            openActivityFeed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() instanceof TCActivity) {
            // Set title in activity header
            ((TCActivity) getActivity()).getSupportActionBar()
                    .setTitle(Localizer.getString("activityfeed_title_selecttopics"));
        }

        TextView message = view.findViewById(R.id.tv_message);
        message.setText(Localizer.getString("activityfeed_label_topics_instruction_text"));

        // searchField starts hidden or shown only once displayTopics decides. The hint and padding
        // are set here so they are ready either way.
        searchField.setHint(Localizer.getString("general_label_search"));
        searchField.setCompoundDrawablePadding(0);

        UiHelper.applyFontsRecursive((ViewGroup) view);

        // Stored in the field so the adapter and its view holders use the same color as the
        // instruction text.
        textColor = Localizer.getColor("textcolor");
        // Use dynamic color for topics message
        message.setTextColor(textColor);

        // No contents
        ViewTextUtils.setLocalizedText(view, R.id.no_content_text,
                "ask_a_question_label_content_unavailable");
    }

    /**
     * Shows the current (possibly filtered) topics, keeps allTopics for rebuilding the list on
     * search, and handles row taps. It also acts as the repository listener, so subscription
     * results come back to onResult.
     */
    private static class TopicAdapter extends RecyclerView.Adapter<TopicViewHolder>
            implements View.OnClickListener, ActivityFeedRepository.ResultListener {
        private List<FeedItem> items;
        private List<FeedItem> allTopics;
        /**
         * The weak reference lets the fragment be collected while a subscribe thread still holds
         * this adapter as its listener. Every use therefore checks get() first.
         */
        private WeakReference<SelectTopicFragment> fragmentRef;
        private int textColor;

        public TopicAdapter(List<FeedItem> items, SelectTopicFragment fragment, int textColor) {
            this.items = items;
            // Keep a copy of all items
            this.allTopics = new ArrayList<>(items);
            this.fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        public void setItems(List<FeedItem> items) {
            this.items = items;
        }

        /**
         * An empty key restores every topic. Otherwise items is rebuilt from allTopics, keeping
         * names that contain the lowercased key; for example, "tech" keeps both "Technology" and
         * "Biotech". The adapter is then refreshed in full.
         */
        public void filterTopics(String searchKey) {
            if (StringUtils.isEmpty(searchKey)) {
                items.clear();
                items.addAll(allTopics);

            } else {
                searchKey = searchKey.toLowerCase(Locale.getDefault());
                if (searchKey.length() == 0) {
                    // Add all items
                    items.clear();
                    items.addAll(allTopics);

                } else {
                    items.clear();
                    // Search for name
                    for (FeedItem item : allTopics) {
                        String name = item.data.get("name");
                        if (name.toLowerCase(Locale.getDefault()).contains(searchKey)) {
                            items.add(item);
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(TopicViewHolder holder, int position) {
            FeedItem item = items.get(position);

            // Set title
            holder.titleView.setText(item.data.get("name"));
            holder.checkIcon.setContentDescription(item.data.get("name"));

            // Only the exact string "1" counts as subscribed. null, "", "0" or any other value
            // shows the unchecked box.
            String subscribed = item.data.get("Subscribed");

            if (StringUtils.isEmpty(subscribed) || !"1".equals(subscribed)) {
                // Not subscribed
                Drawable drawable = ContextCompat.getDrawable(fragmentRef.get().getContext(), R.drawable.checkbox_unchecked);
                holder.checkIcon.setImageDrawable(drawable);

            } else {

                if ("1".equals(subscribed) && fragmentRef.get() != null) {
                    // Check topic drawable is created already
                    if (fragmentRef.get().checkDrawable == null) {
                        holder.checkIcon.setImageDrawable(UiHelper.getTintedDrawable(fragmentRef.get().getContext(),
                                R.drawable.ic_check, Localizer.getColor("actionImageOverlayColor")));

                    } else {
                        holder.checkIcon.setImageDrawable(fragmentRef.get().checkDrawable);
                    }
                }
            }

            // Set tag for click behavior
            holder.itemView.setTag(item);
            holder.itemView.setOnClickListener(this);
        }

        @Override
        public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_topic_list_item, parent, false);
            return new TopicViewHolder(view, textColor);
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public void onClick(View view) {
            if (fragmentRef.get() == null || !(view.getTag() instanceof FeedItem)) {
                return;
            }

            // Progress is shown before the thread starts, and onResult hides it on every
            // path. Logged-out users get the login prompt instead and nothing is sent.
            if (fragmentRef.get().isUserLoggedIn()) {
                notifyFragment(true);
                // The application context is passed so the background thread holds no reference to
                // the activity. The adapter is passed as the listener, so the outcome returns to
                // onResult.
                subscribeInBackground(fragmentRef.get().getContext().getApplicationContext(),
                        (FeedItem) view.getTag(), this);
            } else {
                fragmentRef.get().showLoginRequired();
            }
        }

        /**
         * Toggles the subscription of a topic on a background thread
         */
        private void subscribeInBackground(final Context context, final FeedItem item,
                                           final ActivityFeedRepository.ResultListener listener) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ActivityFeedRepository().subscribe(context, item, listener);
                }
            }).start();
        }

        @Override
        public void onResult(Object item, Object result) {
            // A null item or result means nothing changed, so only the progress indicator is
            // dismissed.
            if (item == null || result == null) {
                // Dismiss progress
                notifyFragment(false);
                return;
            }
            FeedItem feedItem = null;

            if (item instanceof FeedItem) {
                feedItem = (FeedItem)item;
            }

            // A result that is not a Boolean counts as failure. The topic is left unchanged and
            // only the progress indicator is hidden.
            boolean success = false;
            if (result instanceof Boolean) {
                success = (boolean)result;
            }

            if (success) {
                // Update items and refresh list
                boolean subscribed;
                String subscribedString = feedItem.data.get("Subscribed");
                if (StringUtils.isEmpty(subscribedString) || !"1".equals(subscribedString)) {
                    subscribed = false;
                } else {
                    subscribed = "1".equals(subscribedString);
                }

                if (subscribed) {
                    // Already subscribed
                    feedItem.data.put("Subscribed", "0");

                } else {
                    feedItem.data.put("Subscribed", "1");
                }
                // Refresh and show feedback
                notifyDataSetChanged();

                // Pass the updated topic to the activity feed when requested
                if (fragmentRef.get() != null && fragmentRef.get().notifyResult &&
                        fragmentRef.get().getActivity() != null) {
                    Fragment fragment = fragmentRef.get().getActivity()
                            .getSupportFragmentManager().findFragmentById(R.id.contentbox1);
                    if (fragment instanceof ActivityFeedFragment) {
                        ((ActivityFeedFragment)fragment).updateTopic(feedItem);
                    }
                }
            }
            // Dismiss progress
            notifyFragment(false);
        }

        /**
         * Progress is shown on the ActivityFeedFragment in contentbox1. If the fragment is gone,
         * detached, or that container holds something else, the call does nothing.
         */
        private void notifyFragment(boolean showProgress) {
            if (fragmentRef.get() == null || fragmentRef.get().getActivity() == null) {
                return;
            }

            // Show or hide the progress of the activity feed screen
            Fragment fragment = fragmentRef.get().getActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.contentbox1);
            if (fragment instanceof ActivityFeedFragment) {
                if (showProgress) {
                    ((ActivityFeedFragment)fragment).showProgress();
                } else {
                    ((ActivityFeedFragment)fragment).hideProgress();
                }
            }
        }
    }

    /**
     * Fonts and the text color are applied once when the holder is created, so onBindViewHolder
     * only has to set the text and the check icon.
     */
    private static class TopicViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView checkIcon;

        public TopicViewHolder(View view, int textColor) {
            super(view);
            titleView = view.findViewById(R.id.tv_topic);
            checkIcon = view.findViewById(R.id.cb_topic);
            UiHelper.applyFontsRecursive((ViewGroup) view);
            titleView.setTextColor(textColor);
        }
    }

    /**
     * Loads the topic list off the main thread and passes it, or null, to displayTopics on both
     * completion and cancellation.
     */
    private static class LoadTopicsTask extends AsyncTask<Void, Void, List<FeedItem>> {
        private WeakReference<SelectTopicFragment> fragmentRef;

        public LoadTopicsTask(SelectTopicFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<FeedItem> doInBackground(Void... voids) {
            SelectTopicFragment fragment = fragmentRef.get();
            // Create the tinted check icon once
            if (fragment != null) {
                // The icon is built on the background thread and stored on the fragment, where
                // onBindViewHolder reads it later on the main thread.
                fragment.checkDrawable = UiHelper.getTintedDrawable(fragment.getContext(),
                        R.drawable.ic_check, Localizer.getColor("actionImageOverlayColor"));
            }

            // Without the fragment or its context no topics are fetched, and null leads to the
            // no-content view.
            Context context = fragment == null ? null : fragment.getContext();
            if (context == null) {
                return null;
            }

            return new ActivityFeedRepository().fetchTopics(context.getApplicationContext(), false);
        }

        @Override
        protected void onCancelled(List<FeedItem> feedItems) {
            super.onCancelled(feedItems);
            if (fragmentRef.get() == null) {
                return;
            }
            fragmentRef.get().displayTopics(feedItems);
        }

        @Override
        protected void onPostExecute(List<FeedItem> topicList) {
            super.onPostExecute(topicList);
            // A cleared reference means the fragment was collected, so the loaded list is dropped.
            if (fragmentRef.get() == null) {
                return;
            }
            fragmentRef.get().displayTopics(topicList);
        }
    }
}
