/*
 * Shows an event's activity feed as a horizontal strip of topics above a child fragment hosted in
 * R.id.fl_view, with a filter panel of six image toggles. onViewCreated wires the views, applies
 * the event's disable_socialfeeds setting, starts TopicsLoadTask to fetch topics off the main
 * thread, and opens the default feed through openItem(null). Tapping a topic marks it selected in
 * TopicAdapter and calls openItem, which replaces the child with an ActivityFeedFragment2 or a
 * SelectTopicFragment. The show* flags are shared state: they are copied into each child's
 * arguments and pushed to a live ActivityFeedFragment2 whenever a toggle is tapped.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app300000914.R;
import database.DataStore;
import localization.Localizer;

import java.lang.ref.WeakReference;
import java.util.List;

public class ActivityFeedFragment extends BaseFragment {

    /**
     * At most one load runs at a time: onViewCreated cancels any earlier task before starting a
     * new one, and onDestroy cancels the last one.
     */
    private TopicsLoadTask loadTask;

    private ImageView newsToggle, speakerToggle, attendeeToggle
            , facebookToggle, twitterToggle, instagramToggle;

    /**
     * All six flags start true; saveFilters copies them into each new child's arguments and the
     * toggle listener sends them to the current child.
     */
    private boolean showNews = true, showSpeakers = true, showAttendees = true
            , showTwitter = true, showFacebook = true, showInstagram = true;
    /**
     * Stays null when the fragment has no arguments, and is then passed on as a null "title" to
     * every child it opens.
     */
    private String title;
    private ProgressBar progressBar;
    private TopicAdapter topicAdapter;
    private RecyclerView topicList;
    private View filterView;
    private View postsView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title comes only from the "title" argument; without arguments the activity title is
        // left unchanged.
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            getActivity().setTitle(title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_activity_activity_feed, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // Cancelling stops onPostExecute from running, so showTopics is never reached for a
            // destroyed fragment.
            loadTask.cancel(true);
            loadTask = null;
        }

        // Clearing the adapter makes updateTopic a no-op from here on.
        topicAdapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Takes the child out of fl_view along with this fragment's view; openItem adds a fresh
        // one on the next onViewCreated.
        removeContentFragment();
    }


    /**
     * The showNews flag is written under the key "organizer", not "news"; the other five keys
     * match their flags.
     */
    private void saveFilters(Bundle args) {
        args.putBoolean("organizer", showNews);
        args.putBoolean("speaker", showSpeakers);
        args.putBoolean("attendee", showAttendees);
        args.putBoolean("facebook", showFacebook);
        args.putBoolean("twitter", showTwitter);
        args.putBoolean("instagram", showInstagram);
    }

    /**
     * Each early return covers a stage where there is nothing to remove: no activity, no view, no
     * fl_view container in this view, or no child in it. Any exception from the transaction is
     * caught and ignored, so teardown goes on.
     */
    private void removeContentFragment() {
        try {
            if (getActivity() == null) {
                return;
            }
            FragmentManager fm = getActivity().getSupportFragmentManager();

            if (fm == null || getView() == null || getView().findViewById(R.id.fl_view) == null) {
                return;
            }

            Fragment currentFragment = fm.findFragmentById(R.id.fl_view);
            if (currentFragment == null) {
                return;
            }

            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.remove(currentFragment);
            fragmentTransaction.commit();
        } catch (Exception er) {

        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        topicList = view.findViewById(R.id.rv_topic);

        filterView = view.findViewById(R.id.view_filter);
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilters();
            }
        });
        postsView = view.findViewById(R.id.viewPosts);

        progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);


        view.findViewById(R.id.filter).setBackgroundColor(Color.WHITE);

        newsToggle = (ImageView) view.findViewById(R.id.toggle_news);
        speakerToggle = (ImageView) view.findViewById(R.id.iv_speaker);
        attendeeToggle = (ImageView) view.findViewById(R.id.iv_attendee);
        facebookToggle = (ImageView) view.findViewById(R.id.toggle_facebook);
        twitterToggle = (ImageView) view.findViewById(R.id.toggle_twitter);
        instagramToggle = (ImageView) view.findViewById(R.id.toggle_instagram);

        // Facebook and Instagram start hidden; Twitter stays visible unless the setting below or a
        // later openItem call hides it.
        facebookToggle.setVisibility(View.GONE);
        instagramToggle.setVisibility(View.GONE);


        newsToggle.setContentDescription(Localizer.getString("activityfeed_label_organiser_post"));
        speakerToggle.setContentDescription(Localizer.getString("activityfeed_label_speaker_post"));
        attendeeToggle.setContentDescription(Localizer.getString("activityfeed_label_attendee_post"));
        facebookToggle.setContentDescription(Localizer.getString("activityfeed_label_facebook_post"));
        twitterToggle.setContentDescription(Localizer.getString("activityfeed_label_twitter_post"));


        // A missing setting falls back to "0", so the social toggles stay enabled unless the event
        // stores exactly "1".
        String disableSocial = DataStore.findItem("activityfeedsettings"
                , "eventid", EventSession.getInstance().getEventId())
                .getOrDefault("disable_socialfeeds", "0");
        // Turning the flags off here means the first child, opened below, gets facebook and
        // twitter set to false in its arguments.
        if ("1".equals(disableSocial)) {
            showFacebook = false;
            showTwitter = false;
            facebookToggle.setVisibility(View.GONE);
            twitterToggle.setVisibility(View.GONE);
        }


        if (loadTask!=null){
            loadTask.cancel(true);
            loadTask=null;
        }

        // The task holds the fragment only weakly; its result arrives later in showTopics.
        loadTask=new TopicsLoadTask(this);
        loadTask.execute();

        // Opens the default feed at once, with no topic id, while the topics are still loading.
        openItem(null);
    }

    private void showTopics(List<FeedItem> res) {

        // The list is hidden when the fetch returned nothing or a fresh repository reports zero
        // topics, even if res itself has entries.
        if (res == null || res.isEmpty() || new ActivityFeedRepository().getTopicCount() <= 0) {
            topicList.setVisibility(View.GONE);
            return;
        }

        topicList.setVisibility(View.VISIBLE);
        // A new adapter is built on every call, so any selection held by an earlier adapter is
        // dropped.
        topicAdapter = new TopicAdapter(res);
        topicList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        topicList.setAdapter(topicAdapter);
    }

    private void openItem(FeedItem item) {
        Intent intent = new Intent();
        // A null item and an item with an empty id both open ActivityFeedFragment2 with the title
        // and current filters but no "id" extra.
        if (item == null) {
            intent.putExtra("clazz", ActivityFeedFragment2.class.getCanonicalName());

            Bundle args = new Bundle();
            args.putString("title", title);
            saveFilters(args);
            intent.putExtras(args);
        } else {
            String id = item.data.get("id");

            if (StringUtils.isEmpty(id)) {
                intent.putExtra("clazz", ActivityFeedFragment2.class.getCanonicalName());

                Bundle args = new Bundle();
                args.putString("title", title);
                saveFilters(args);
                intent.putExtras(args);
            } else if ("TOPIC_ID_SUBSCRIBE".equals(id)) {
                intent.putExtra("clazz", SelectTopicFragment.class.getCanonicalName());
                intent.putExtra("KEY_NOTIFY_RESULT", true);

                Bundle args = new Bundle();
                args.putString("title", title);
                intent.putExtras(args);
            } else {
                // Only the "TOPIC_ID_GENERAL_" topic shows the Facebook and Twitter toggles and
                // turns those flags on; any other topic hides them and turns them off. These
                // values replace whatever onViewCreated set from disable_socialfeeds.
                if ("TOPIC_ID_GENERAL_".equals(id)) {
                    facebookToggle.setVisibility(View.VISIBLE);
                    twitterToggle.setVisibility(View.VISIBLE);

                    showTwitter = true;
                    showFacebook = true;
                } else {
                    facebookToggle.setVisibility(View.GONE);
                    twitterToggle.setVisibility(View.GONE);

                    showTwitter = false;
                    showFacebook = false;
                }

                intent.putExtra("clazz", ActivityFeedFragment2.class.getCanonicalName());

                Bundle args = new Bundle();
                args.putString("title", title);
                // The flags are saved after the branch above changes them, so the child's
                // arguments match the topic just chosen.
                saveFilters(args);

                intent.putExtras(args);
                intent.putExtra("id", item.data.get("id"));
            }
        }

        // For an event whose launcherview is "slidein", the child is created with EXTRA_ANIMATE
        // false.
        String launcherView = DataStore.findItem("events", "id", EventSession.getInstance().getEventId())
                .getOrDefault("launcherview", "");
        if (launcherView.equals("slidein")) {
            intent.putExtra(EXTRA_ANIMATE, false);
        }

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The replace is committed only when fl_view exists in this fragment's view;
            // ActivityNavigator builds the child from the "clazz" extra and the other extras.
            if (transaction != null && getView().findViewById(R.id.fl_view) != null) {
                transaction.replace(R.id.fl_view, ActivityNavigator.createFragment(getActivity(), intent)).commit();
            }
        }
    }

    /**
     * The enabled flag is what TopicAdapter.onClick checks, so topic taps are ignored while
     * progress is shown.
     */
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        topicAdapter.enabled=false;
    }
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
        topicAdapter.enabled=true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to whichever child is in fl_view at that moment; that child is cast to
        // BaseFragment, and nothing is forwarded when fl_view is empty.
        BaseFragment fragment = ((BaseFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_view));
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BaseFragment fragment = ((BaseFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_view));
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Closing the panel makes the posts area reachable again by accessibility services; opening it
     * hides the posts from them while the toggles are in use.
     */
    public void toggleFilters() {
        if (filterView.getVisibility() == View.VISIBLE) {
            filterView.setVisibility(View.GONE);
            postsView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        } else {
            // Below KitKat, IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS does not exist, so the
            // topic list and the feed container are each marked NO instead.
            if (Build.VERSION_CODES.KITKAT > Build.VERSION.SDK_INT) {
                postsView.findViewById(R.id.rv_topic).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                postsView.findViewById(R.id.fl_view).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            } else {
                postsView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            filterView.setVisibility(View.VISIBLE);
            speakerToggle.setVisibility(View.VISIBLE);
            attendeeToggle.setVisibility(View.VISIBLE);

            // Every icon is reset to its "on" drawable, and whether a filter is on or off is shown
            // only by alpha below: 1.0 for on, 0.2 for off.
            newsToggle.setImageResource(R.drawable.feed_news_on);
            speakerToggle.setImageResource(R.drawable.ic_filter_speaker);
            attendeeToggle.setImageResource(R.drawable.ic_filter_attendee);
            twitterToggle.setImageResource(R.drawable.feed_twitter_on);
            facebookToggle.setImageResource(R.drawable.feed_facebook_on);
            instagramToggle.setImageResource(R.drawable.feed_instagram_on);

            if (showNews) {
                newsToggle.setAlpha(1.0f);
            } else {
                newsToggle.setAlpha(0.2f);
            }

            if (showSpeakers) {
                speakerToggle.setAlpha(1.0f);
            } else {
                speakerToggle.setAlpha(0.2f);
            }

            if (showAttendees) {
                attendeeToggle.setAlpha(1.0f);
            } else {
                attendeeToggle.setAlpha(0.2f);
            }

            if (showTwitter) {
                twitterToggle.setAlpha(1.0f);
            } else {
                twitterToggle.setAlpha(0.2f);
            }

            if (showFacebook) {
                facebookToggle.setAlpha(1.0f);
            } else {
                facebookToggle.setAlpha(0.2f);
            }

            if (showInstagram) {
                instagramToggle.setAlpha(1.0f);
            } else {
                instagramToggle.setAlpha(0.2f);
            }

            // A new listener is built each time the panel opens; it branches on the id of the
            // tapped view, so one instance serves all six toggles.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.toggle_news:
                            showNews = !showNews;
                            if (showNews) {
                                newsToggle.setAlpha(1.0f);
                            } else {
                                newsToggle.setAlpha(0.2f);
                            }
                            break;
                        case R.id.iv_speaker:
                            showSpeakers = !showSpeakers;
                            if (showSpeakers) {
                                speakerToggle.setAlpha(1.0f);
                            } else {
                                speakerToggle.setAlpha(0.2f);
                            }
                            break;
                        case R.id.iv_attendee:
                            showAttendees = !showAttendees;
                            if (showAttendees) {
                                attendeeToggle.setAlpha(1.0f);
                            } else {
                                attendeeToggle.setAlpha(0.2f);
                            }
                            break;
                        case R.id.toggle_twitter:
                            showTwitter = !showTwitter;
                            if (showTwitter) {
                                twitterToggle.setAlpha(1.0f);
                            } else {
                                twitterToggle.setAlpha(0.2f);
                            }
                            break;
                        case R.id.toggle_facebook:
                            showFacebook = !showFacebook;
                            if (showFacebook) {
                                facebookToggle.setAlpha(1.0f);
                            } else {
                                facebookToggle.setAlpha(0.2f);
                            }
                            break;
                        case R.id.toggle_instagram:
                            showInstagram = !showInstagram;
                            if (showInstagram) {
                                instagramToggle.setAlpha(1.0f);
                            } else {
                                instagramToggle.setAlpha(0.2f);
                            }
                            break;
                    }
                    // Only an ActivityFeedFragment2 child receives the flags; a
                    // SelectTopicFragment in fl_view gets nothing. The arguments go in the order
                    // news, attendees, speakers, twitter, facebook, instagram, which is not the
                    // order the fields are declared in.
                    Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_view);
                    if (fragment instanceof ActivityFeedFragment2) {
                        ((ActivityFeedFragment2) fragment).applyFilters(showNews, showAttendees, showSpeakers, showTwitter, showFacebook, showInstagram);
                    }
                }
            };

            newsToggle.setOnClickListener(listener);
            speakerToggle.setOnClickListener(listener);
            attendeeToggle.setOnClickListener(listener);
            twitterToggle.setOnClickListener(listener);
            facebookToggle.setOnClickListener(listener);
            instagramToggle.setOnClickListener(listener);
        }
    }

    /**
     * Loads topics off the main thread and delivers them through showTopics.
     */
    private class TopicsLoadTask extends AsyncTask<Void, Void, List<FeedItem>> {

        /**
         * A weak reference lets the fragment be collected while a fetch is still running.
         */
        private WeakReference<ActivityFeedFragment> fragmentRef;

        private TopicsLoadTask(ActivityFeedFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<FeedItem> doInBackground(Void... voids) {
            // Returns null when the fragment is already gone, and onPostExecute then skips delivery,
            // or when it is detached, and the topic list is then hidden.
            ActivityFeedFragment fragment = fragmentRef.get();
            Context context = fragment == null ? null : fragment.getContext();
            if (context == null) return null;

            return new ActivityFeedRepository().fetchTopics(context.getApplicationContext(), true);
        }

        @Override
        protected void onPostExecute(List<FeedItem> res) {
            super.onPostExecute(res);

            // If the fragment has been collected the result is dropped; a detached fragment still
            // gets a null result, which hides the topic list.
            if (fragmentRef.get()==null) return;

            fragmentRef.get().showTopics(res);
        }
    }


    /**
     * Holds the single TextView of layout_list_text_item that shows a topic's name.
     */
    private class TopicViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public TopicViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.tv_text);
        }
    }

    /**
     * Keeps topic selection in each item's data map under "KEY_TOPIC_SELECTED" ("1" or "0") and
     * reports taps to openItem.
     */
    private class TopicAdapter extends RecyclerView.Adapter<TopicViewHolder> implements View.OnClickListener {

        /**
         * Switched by showProgress and hideProgress; while false, onClick returns before changing
         * the selection.
         */
        public boolean enabled=true;
        /**
         * Set during binding to the last item bound with "1", and on each tap, so the previous
         * selection can be cleared.
         */
        private FeedItem selectedTopic;
        private List<FeedItem> topics;


        public TopicAdapter(List<FeedItem> topics) {
            this.topics = topics;
        }

        @Override
        public void onBindViewHolder(@NonNull TopicViewHolder topicViewHolder, int i) {
            FeedItem info = topics.get(i);
            topicViewHolder.titleView.setText(info.data.get("name"));

            // Selected topics use the dark grey #4a4a4a, all others the light grey #bcbcbc.
            if ("1".equals(info.data.get("KEY_TOPIC_SELECTED"))) {
                topicViewHolder.titleView.setTextColor(Color.parseColor("#4a4a4a"));
                selectedTopic = info;
            } else {
                topicViewHolder.titleView.setTextColor(Color.parseColor("#bcbcbc"));
            }

            topicViewHolder.itemView.setTag(info);
            topicViewHolder.itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The view tag is set to the bound FeedItem in onBindViewHolder, so any other tag
            // means the view was not bound by this adapter.
            if (!(view.getTag() instanceof FeedItem)) {
                return;
            }
            if (!enabled) return;

            FeedItem item = (FeedItem) view.getTag();
            // For example, with topic A selected and B tapped, B becomes "1" and A "0"; the rebind
            // then draws B dark and A light.
            item.data.put("KEY_TOPIC_SELECTED", "1");

            if (selectedTopic != null && selectedTopic != item) {
                selectedTopic.data.put("KEY_TOPIC_SELECTED", "0");
            }
            selectedTopic = item;
            // A full rebind is needed because two rows change color: the old selection and the new
            // one.
            notifyDataSetChanged();
            openItem(item);
        }

        @NonNull
        @Override
        public TopicViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_list_text_item, viewGroup, false);
            return new TopicViewHolder(view);
        }

        /**
         * Matches topics by their "id" value; "Subscribed" = "1" keeps an existing match or
         * inserts a new one, and any other value removes the match.
         */
        public synchronized void updateSubscription(FeedItem item) {
            if (item == null) return;
            boolean updated = false;
            String subscriptionState = item.data.get("Subscribed");
            for (FeedItem topic : topics) {
                if (topic.data.get("id").equals(item.data.get("id"))) {

                    if ("1".equals(subscriptionState)) {
                        updated = true;
                    } else {
                        // The break right after remove ends the loop before the iterator advances
                        // again.
                        topics.remove(topic);
                    }
                    break;
                }
            }

            // A new subscribed topic is inserted just before the last entry: with three entries it
            // goes in at index 2, ahead of the third. With an empty list the index is -1 and add
            // throws IndexOutOfBoundsException.
            if (!updated) {
                if ("1".equals(subscriptionState)) {
                    // newly subscribed topics go just before the last entry
                    topics.add(topics.size() - 1, item);
                }
            }
            // Runs in every case, even when nothing matched and nothing was added.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Reports zero rows when the adapter was given a null list.
            if (topics == null) return 0;

            return topics.size();
        }
    }


    public void updateTopic(FeedItem result) {
        // Ignored until showTopics has built an adapter, and again after onDestroy clears it.
        if (topicAdapter == null) return;
        topicAdapter.updateSubscription(result);
    }
}
