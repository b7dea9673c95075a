/*
 * Lists the event's speakers in a two-column grid and lets the user follow or unfollow each one,
 * then moves on to topic selection or the activity feed. onCreate starts a SpeakerLoadTask that
 * fetches the speakers and the follow labels in the background and passes them to showSpeakers,
 * which installs a SpeakerAdapter. Tapping a row's status view starts a thread that calls
 * ActivityFeedRepository.toggleFollow with the adapter as listener. The adapter's onResult then
 * flips the speaker's "Following" value and rebinds. The task and the adapter hold the fragment
 * only weakly and skip their work once it has been collected.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.ScreenTracker;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app.utils.ViewTextUtils;
import com.melvovio.app.views.GridSpacingItemDecoration;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app300000914.R;

import java.lang.ref.WeakReference;
import java.util.List;

import database.DataStore;
import localization.Localizer;

public class SpeakerSelectFragment extends BaseFragment {
    private RecyclerView recyclerView;
    /**
     * The running load task; onCreate replaces it and onDestroy cancels it.
     */
    private SpeakerLoadTask loadTask;
    /**
     * Filled by the load task off the main thread. While null, the adapter falls back to reading
     * the label from Localizer itself.
     */
    private String followText;
    private String unfollowText;
    /**
     * Read in onViewCreated and passed to each adapter that showSpeakers creates, which hands it
     * to every view holder.
     */
    private int textColor;
    private String launcherId;

    public SpeakerSelectFragment() {
    }

    /**
     * Caches the row's views and applies fonts and the text color once per inflated row, not on
     * every bind.
     */
    private static class SpeakerViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView avatarView;
        private TextView initialsView;
        private TextView nameView;
        private TextView positionView;
        private TextView statusView;

        public SpeakerViewHolder(View view, @ColorInt int textColor) {
            super(view);
            avatarView = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
            initialsView = (TextView) view.findViewById(R.id.tv_initial);
            nameView = (TextView) view.findViewById(R.id.tv_name);
            positionView = (TextView) view.findViewById(R.id.tv_position);
            statusView = (TextView) view.findViewById(R.id.tv_status);
            UiHelper.applyFontsRecursive((ViewGroup) view);
            initialsView.setTextColor(textColor);
            nameView.setTextColor(textColor);
            positionView.setTextColor(textColor);
            statusView.setTextColor(textColor);
        }
    }

    /**
     * Binds FeedItem speakers to rows. It is also the click listener for each row's status view
     * and the listener for the follow toggle's result, so one instance covers the whole
     * tap-to-rebind cycle.
     */
    private static class SpeakerAdapter extends RecyclerView.Adapter<SpeakerViewHolder> implements View.OnClickListener, ActivityFeedRepository.ResultListener {
        /**
         * Read once when the adapter is built, then used as the content description of every
         * avatar.
         */
        private String imageLabel = Localizer.getString("general_label_image");
        private List<FeedItem> speakers;
        /**
         * Weak, so a row click or a pending result does not keep a destroyed fragment in memory.
         */
        private WeakReference<SpeakerSelectFragment> fragmentRef;
        private @ColorInt
        int textColor;

        public SpeakerAdapter(SpeakerSelectFragment fragment, List<FeedItem> speakers, @ColorInt int textColor) {
            this.speakers = speakers;
            this.fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public SpeakerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_speaker_list_item, parent, false);
            return new SpeakerViewHolder(itemView, textColor);
        }

        @Override
        public void onBindViewHolder(SpeakerViewHolder holder, int position) {
            // The name is built from "firstname" and "name"; getInitials uses it when there is no
            // image URL.
            final FeedItem speaker = speakers.get(position);
            final String name = StringUtils.getFullName(speaker.getString("firstname"), speaker.getString("name"));
            String imageUrl = speaker.data.get("imageurl");

            // With no "imageurl" the initials view takes the avatar's place. Both visibilities are
            // set in each branch because recycled holders keep the state from their last bind.
            if (StringUtils.isEmpty(imageUrl)) {
                holder.avatarView.setVisibility(View.GONE);
                holder.initialsView.setVisibility(View.VISIBLE);
                holder.initialsView.setText(StringUtils.getInitials(name));
            } else {
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.initialsView.setVisibility(View.GONE);
                //noinspection ConstantConditions
                if (fragmentRef.get() != null)
                    ImageLoader.load(holder.avatarView, imageUrl, R.drawable.icon_exhibitors);
                holder.avatarView.setContentDescription(imageLabel);
            }


            StringBuilder nameBuilder = new StringBuilder();
            if (!StringUtils.isEmpty(name)) {
                nameBuilder.append(name);
            }

            // Below API 24 only the one-argument Html.fromHtml exists; from 24 on the legacy mode
            // flag is passed.
            if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT) {
                //noinspection deprecation
                holder.nameView.setText(Html.fromHtml(nameBuilder.toString()));
            } else {
                holder.nameView.setText(Html.fromHtml(nameBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
            }

            // Joins "Function" and "Company" with ", " only when both are present. For example,
            // "CTO" and "Acme" give "CTO, Acme", and only "Acme" gives "Acme". When both are empty
            // the position view is hidden.
            StringBuilder positionBuilder = new StringBuilder();
            String function = speaker.data.get("Function");
            if (!StringUtils.isEmpty(function)) positionBuilder.append(function);

            String company = speaker.data.get("Company");
            if (!StringUtils.isEmpty(company)) {
                if (!StringUtils.isEmpty(positionBuilder.toString())) {
                    positionBuilder.append(", ");
                }
                positionBuilder.append(company);
            }

            if (StringUtils.isEmpty(positionBuilder.toString())) {
                holder.positionView.setVisibility(View.GONE);
            } else {
                holder.positionView.setVisibility(View.VISIBLE);
                if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT) {
                    //noinspection deprecation
                    holder.positionView.setText(Html.fromHtml(positionBuilder.toString()));
                } else {
                    holder.positionView.setText(Html.fromHtml(positionBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
                }
            }

            // The status view is restyled only when its background is a GradientDrawable;
            // otherwise the text and color keep whatever they had.
            Drawable actionDrawable = holder.statusView.getBackground();
            if (actionDrawable instanceof GradientDrawable) {
                // Only the string "1" counts as followed. Null, empty or any other value shows the
                // follow label with a white fill, a 2-pixel outline in the button color and text
                // in that color.
                String followingStatus = speaker.data.get("Following");
                if (StringUtils.isEmpty(followingStatus) || !"1".equals(followingStatus)) {
                    if (fragmentRef.get() != null) {
                        if (fragmentRef.get().followText != null) {
                            holder.statusView.setText(fragmentRef.get().followText);
                        } else {
                            holder.statusView.setText(Localizer.getString("activityfeed_action_follow"));
                        }
                    }
                    GradientDrawable backgroundDrawable = (GradientDrawable) actionDrawable;
                    backgroundDrawable.setColor(Color.WHITE);
                    backgroundDrawable.setStroke(2, Localizer.getColor("buttonBackgroundColor"));
                    holder.statusView.setTextColor(Localizer.getColor("buttonBackgroundColor"));
                } else if ("1".equals(followingStatus)) {
                    // When the fragment has been collected the label is left unchanged, but the
                    // colors are still applied.
                    if (fragmentRef.get() != null) {
                        if (fragmentRef.get().unfollowText != null) {
                            holder.statusView.setText(fragmentRef.get().unfollowText);
                        } else {
                            holder.statusView.setText(Localizer.getString("activityfeed_action_unfollow"));
                        }
                    }
                    // A followed speaker gets a button-colored fill and outline and button text
                    // color, the reverse of the follow style.
                    GradientDrawable backgroundDrawable = (GradientDrawable) actionDrawable;
                    backgroundDrawable.setColor(Localizer.getColor("buttonBackgroundColor"));
                    backgroundDrawable.setStroke(2, Localizer.getColor("buttonBackgroundColor"));
                    holder.statusView.setTextColor(Localizer.getColor("textcolorButtons"));
                }
            }

            // The speaker is stored as the view's tag so onClick can find which item was tapped
            // without a position lookup.
            holder.statusView.setOnClickListener(this);
            holder.statusView.setTag(speaker);
        }

        @Override
        public int getItemCount() {
            // A null list shows as an empty grid instead of throwing.
            if (speakers == null) return 0;

            return speakers.size();
        }

        /**
         * Each tap starts its own thread. The application context is passed so the background work
         * does not hold the activity.
         */
        private void startFollowToggle(final Context context, final FeedItem feedItem, final ActivityFeedRepository.ResultListener resultListener) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ActivityFeedRepository().toggleFollow(context, feedItem, resultListener);
                }
            }).start();
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tv_status) {
                // Taps after the fragment has been collected are ignored, since its context is
                // needed for the request.
                if (fragmentRef.get() == null) return;

                if (v.getTag() instanceof FeedItem) {
                    FeedItem speaker = (FeedItem) v.getTag();
                    startFollowToggle(fragmentRef.get().getContext().getApplicationContext(),
                            speaker, this);
                }
            }
        }

        /**
         * Both arguments arrive as Object. The item must be a FeedItem and success must be Boolean
         * true before anything changes; null for either returns at once.
         */
        @Override
        public void onResult(Object feedItem, Object success) {
            if (feedItem == null || success == null) return;

            FeedItem speaker = null;
            if (feedItem instanceof FeedItem) {
                speaker = (FeedItem) feedItem;
            }

            boolean succeeded = false;
            if (success instanceof Boolean) {
                succeeded = (boolean) success;
            }

            if (succeeded) {
                // Flips the local flag to match the server toggle: "1" becomes "0", and anything
                // else, including a missing value, becomes "1". notifyDataSetChanged then redraws
                // every row with the new label.
                String followingStatus = speaker.data.get("Following");
                if (StringUtils.isEmpty(followingStatus) || !"1".equals(followingStatus)) {
                    speaker.data.put("Following", "1");
                } else if ("1".equals(followingStatus)) {
                    speaker.data.put("Following", "0");
                }

                notifyDataSetChanged();
            }
        }
    }

    /**
     * Loads the speaker list off the main thread and hands it back through a weak fragment
     * reference, so a running load does not keep a destroyed fragment alive.
     */
    private static class SpeakerLoadTask extends AsyncTask<Void, Void, List<FeedItem>> {
        private WeakReference<SpeakerSelectFragment> fragmentRef;

        public SpeakerLoadTask(SpeakerSelectFragment selectFragment) {
            fragmentRef = new WeakReference<>(selectFragment);
        }

        @Override
        protected List<FeedItem> doInBackground(Void... params) {
            //noinspection ConstantConditions
            if (fragmentRef.get() == null) return null;

            // Sets the follow and unfollow labels on the fragment here, before the list returns,
            // so bound rows usually find them already set.
            fragmentRef.get().unfollowText = Localizer.getString("activityfeed_action_unfollow");
            fragmentRef.get().followText = Localizer.getString("activityfeed_action_follow");

            return new ActivityFeedRepository().getSpeakers(fragmentRef.get().getContext());
        }

        /**
         * A cancelled load still passes whatever it got to showSpeakers, which handles null, as
         * long as the fragment is still reachable.
         */
        @Override
        protected void onCancelled(List<FeedItem> speakers) {
            super.onCancelled(speakers);
            //noinspection ConstantConditions
            if (fragmentRef.get() == null) return;

            fragmentRef.get().showSpeakers(speakers);
        }

        @Override
        protected void onPostExecute(List<FeedItem> speakers) {
            super.onPostExecute(speakers);
            //noinspection ConstantConditions
            if (fragmentRef.get() == null) return;

            fragmentRef.get().showSpeakers(speakers);
        }
    }

    /**
     * Returns without drawing when the fragment has no view. Otherwise it hides the spinner and
     * shows either the empty-state view or the grid.
     */
    private void showSpeakers(List<FeedItem> speakers) {
        if (getView() == null) return;

        getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);

        if (speakers == null || speakers.isEmpty()) {
            getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_data).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            // Two columns with a spacing of 24; the same column count is passed to the decoration.
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
            SpeakerAdapter adapter = new SpeakerAdapter(this, speakers, textColor);
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, 24));
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Opens topic selection when the repository has at least one topic, and the activity feed
     * otherwise. Each destination gets its own localized title.
     */
    private void openActivityFeed() {
        String activityFeedType;
        String actionbarTitleKey;
        ActivityFeedRepository repository = new ActivityFeedRepository();
        if (repository.getTopicCount() > 0) {
            activityFeedType = ActivityNavigator.SELECT_TOPICS;
            actionbarTitleKey = "activityfeed_title_selecttopics";
        } else {
            activityFeedType = ActivityNavigator.ACTIVITY_FEED;
            actionbarTitleKey = "activityfeed_label_activity_feed";
        }

        // Reads the current event's "launcherview". The value "slidein" turns the transition off,
        // and any other value, including the empty default, keeps it on.
        String activityFeedLauncher = DataStore.findItem("events", "id", EventSession.getInstance().getEventId())
                .getOrDefault("launcherview", "");
        boolean hasTransition = !activityFeedLauncher.equals("slidein");

        Intent intent = new Intent();
        ActivityNavigator.navigate(getActivity(), intent,
                activityFeedType, Localizer.getString(actionbarTitleKey),
                ActivityNavigator.ActivityType.ActivityChild, true, hasTransition);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ScreenTracker.trackScreen(this,
                ScreenTracker.getScreenName("103", "list", null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The retained instance keeps loadTask, the labels and launcherId when the activity is
        // recreated for a configuration change.
        setRetainInstance(true);

        // Cancels any earlier task before starting a new one, so at most one load is referenced by
        // the fragment.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new SpeakerLoadTask(this);
        loadTask.execute();

        // The launcher analytics event is sent only when arguments exist; launcherId can still be
        // null if the key is absent.
        if (getArguments() != null) {
            launcherId = getArguments().getString("launcherid", null);
            Analytics.instance.trackEvent("launcher", launcherId, "followspeaker");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Id 111 is the value onOptionsItemSelected matches to open the next screen.
        menu.add(0, 111, 0, Localizer.getString("form_action_next")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.layout_select_speaker, container, false);
        recyclerView = (RecyclerView) parent.findViewById(R.id.rv_speaker);
        return parent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar title is set only when the host is a TCActivity, the type that exposes
        // getToolbar.
        if (getActivity() instanceof TCActivity) {
            String actionbarTitle = Localizer.getString("activityfeed_title_selectspeakers");
            ((TCActivity) getActivity()).getToolbar().setTitle(actionbarTitle);
        }

        TextView message = (TextView) view.findViewById(R.id.tv_message);
        message.setText(Localizer.getString("activityfeed_label_speakers_instruction_text"));
        UiHelper.applyFontsRecursive((ViewGroup) view);
        // Set here so it is ready for the adapter that showSpeakers builds when the load finishes.
        textColor = Localizer.getColor("textcolor");
        message.setTextColor(textColor);
        ViewTextUtils.setLocalizedText(view, R.id.no_content_text, "ask_a_question_label_content_unavailable");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The retained fragment outlives its view, so dropping this reference stops it from
        // keeping the old view tree in memory.
        recyclerView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Id 111 is the "next" item added in onCreateOptionsMenu; other items go only to the
        // superclass.
        if (itemId == 111) {
            openActivityFeed();
        }

        return super.onOptionsItemSelected(item);
    }
}
