/*
 * Shows an event's activity feed: a header with the signed-in user's avatar, an optional sideways
 * strip of live polls, and a paged list of posts inside a NestedScrollView. onCreate reads the
 * arguments (a topic with source filters, or a hashtag) and starts UserLoadTask for the avatar and
 * PostLoadTask for the first page. PostLoadTask fetches and decodes posts off the main thread,
 * then hands them to onPostsLoaded, which merges them into the shared posts field and refreshes
 * PostAdapter. Scrolling to the bottom, pull-to-refresh, the sort dialog and applyFilters all
 * restart a load through startPostLoad or startHashtagLoad. Clicks in PostAdapter call back into
 * the fragment to open profile, detail, comment or share flows. Request-0 results from those
 * screens patch the same FeedItem objects in place.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ApiUrls;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PermissionUtils;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.SortOption;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TimeUtils;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app.utils.ViewTextUtils;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioTextView;
import com.melvovio.app300000914.R;

import database.DataStore;
import localization.Localizer;
import polls.PollAdapter;
import polls.PollListener;
import polls.PollLoader;
import session.SessionManager;
import viewmodel.PostActionViewModel;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the pull-to-refresh listener through onRefresh. It also passes itself as the
 * PollListener to PollLoader and PollAdapter. onCreate calls setRetainInstance, so the fields
 * below outlive a configuration change while onCreateView rebuilds the views. As a result, loaded
 * posts, counts and filters are kept, and only the view references are refreshed.
 */
public class ActivityFeedFragment2 extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, PollListener {
    /**
     * Resolved once when the fragment is constructed. It is the content description for the header
     * avatar and is handed to PostAdapter for every post image.
     */
    private final String imageLabel = Localizer.getString("general_label_image");
    /**
     * Offset sent with each post request. It is 0 for the first page and after every reset
     * (refresh, sort, filter). onPostsLoaded checks whether it is 0 to decide whether the page's
     * header count replaces postCount or adds to it.
     */
    private int pageOffset = 0;
    private RecyclerView recyclerPosts;
    private TextView postPrompt, initialsText;
    private ImageView postTypeIcon;
    private View sideLine;
    private RoundedImageView profileImage;
    /**
     * sortMode is only ever one of the two literals "mostrecent" and "mostpopular", set in
     * onSortSelected. topicId comes from the "id" argument and stays null in hashtag mode. It goes
     * to PostLoadTask as params[0] and to the new-post screen as its extra.
     */
    private String sortMode = "mostrecent", topicId;
    private RecyclerView pollRecycler;
    private List<PollObject> polls;
    private PostAdapter postAdapter;
    private PollAdapter pollAdapter;
    private RelativeLayout pollVoteLayout;
    /**
     * postCount is the running total of KEY_POST_COUNT values taken from each page's header item,
     * and it becomes the next page's offset. socialCount keeps only the latest
     * KEY_POST_SOCIAL_COUNT. Once it reaches 25, loadNextPage asks for a forced reload.
     */
    private int postCount;
    private int socialCount;


    /**
     * Scoped to the host activity rather than this fragment, so other fragments of the same
     * activity share it. PostAdapter uses it to mark a post as reported and to read the user id
     * for the report.
     */
    private PostActionViewModel viewModel;


    /**
     * Loaded on a background task
     */
    private Drawable messageIcon, speakerIcon, attendeeIcon, organizerIcon,
            facebookIcon, twitterIcon, instagramIcon;

    /**
     * At most one of each task is held. Starting a new one cancels the old one, and onDestroy cancels
     * both.
     */
    private UserLoadTask userTask;
    private PostLoadTask postLoadTask;

    /**
     * The adapter reads this list by position. A reset replaces the list with the loaded one
     * rather than copying into it. onDestroyView sets it to null, so every reader checks for null first.
     */
    private volatile List<FeedItem> posts = Collections.synchronizedList(new ArrayList<>());
    /**
     * These defaults only apply when no arguments are read. In onCreate, Facebook and Twitter default to
     * false.
     */
    private boolean showOrganizer = true, showSpeaker = true, showAttendee = true, showTwitter = true, showFacebook = true;
    /**
     * PostLoadTask writes both flags from its background thread, using the event's
     * activityfeedsettings row ("1" means disabled). PostAdapter reads them on every bind, so they
     * take effect on the first refresh after a load.
     */
    private boolean likesDisabled = false, commentsDisabled = false;

    /**
     * replyPost is the post whose comment screen was opened, and detailPost the one whose detail
     * screen was opened. A request-0 result patches their counts and then clears both.
     */
    private FeedItem replyPost, detailPost;
    /**
     * Set in onCreate when the "type" argument is KEY_SOURCE_HASHTAG. In this mode there is no
     * swipe refresh, no sort or filter menu, no add-post view, and no poll strip after loads.
     * Loads go through startHashtagLoad with the hashtag from KEY_EXTRA_DATA.
     */
    private boolean hashtagMode = false;
    private String hashtag;

    /**
     * Parses TimeStampCreated as UTC "yyyy-MM-dd HH:mm:ss". It is built in onCreate before any load
     * starts. While it is null the adapter hides post times.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Set at the end of onCreate when module 105 or module 110 is present. It gates the poll
     * banner, the poll icon in onCreateView, and setupPolls after each load.
     */
    private boolean pollsEnabled;
    private int textColor;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Read in onCreateView and copied into PostAdapter when the adapter is created. A later change
     * to this field does not reach an adapter that already exists. It is also passed as the
     * "shareEnabled" extra to the post screens.
     */
    private boolean shareEnabled = false;
    /**
     * At most one share task is kept. sharePost cancels the previous task before starting a new
     * one.
     */
    private ShareHelper.PostShareTask shareTask;

    /**
     * pendingPost and pendingView hold the share request while storage permission request 77 is
     * open. onRequestPermissionsResult uses them if the permission was granted and clears both
     * either way.
     */
    private FeedItem pendingPost;

    private View pendingView;

    /**
     * Fills the header avatar from the user row loaded by UserLoadTask. This row uses the
     * lowercase keys "firstname" and "name", unlike the "FirstName" key in post rows. With no
     * image URL it shows the initials instead. A null row is only logged, so the header keeps
     * whatever the layout inflated.
     */
    private void showProfile(FeedItem userFeedItem) {
        if (userFeedItem == null) {
            Log.d("ActivityFeedFragment", "Activity Feed UI : Registrant details not found");
        } else {
            String firstName = userFeedItem.getString("firstname");
            String lastName = userFeedItem.getString("name");
            String imageUrl = userFeedItem.getOrDefault("imageurl", "");
            if (StringUtils.isEmpty(imageUrl)) {
                profileImage.setVisibility(View.GONE);
                initialsText.setVisibility(View.VISIBLE);
                initialsText.setText(StringUtils.getInitials(firstName, lastName));

            } else {
                initialsText.setVisibility(View.GONE);
                profileImage.setVisibility(View.VISIBLE);
                ImageLoader.load(profileImage, imageUrl, R.drawable.icon_exhibitors);
                profileImage.setContentDescription(imageLabel);
            }
        }
    }

    /**
     * Opens the profile screen for a post's author. When both FirstName and name are empty,
     * UserName becomes the first name. The post image URL is added only for posts of Type
     * "picture". The screen title is a single space. An analytics event with the PostId is logged
     * first.
     */
    private void openUserProfile(FeedItem feedItem) {
        Analytics.instance.trackEvent("showpicture", "post", feedItem.data.get("PostId"));
        String userFirstName = feedItem.data.get("FirstName");
        String userLastName = feedItem.data.get("name");
        if (StringUtils.isEmpty(userFirstName) && StringUtils.isEmpty(userLastName)) {
            userFirstName = feedItem.getOrDefault("UserName", "");
        }
        String postType = feedItem.data.get("Type");
        String imageUrl = "";
        if (!StringUtils.isEmpty(postType) && "picture".equals(postType)) {
            imageUrl = feedItem.data.get("PostImage");
        }
        Intent intent = new Intent();
        intent.putExtra("KEY_FIRST_NAME", userFirstName);
        intent.putExtra("KEY_LAST_NAME", userLastName);
        intent.putExtra("KEY_PROFILE_URL", feedItem.data.get("imageurl"));
        if (!StringUtils.isEmpty(imageUrl)) {
            intent.putExtra("KEY_IMAGE_URL", imageUrl);
        }

        ActivityNavigator.openScreen(
                getActivity(),
                intent,
                ActivityNavigator.PROFILE,
                " ",
                ActivityNavigator.ActivityType.Activity,
                true
        );
    }

    /**
     * Remembers the item in detailPost so that a KEY_UPDATE_POST result can write the new like and
     * comment counts back into this same object.
     */
    private void openPostDetail(FeedItem feedItem, boolean shareEnabled) {
        // Set before navigating, because the detail screen reports back only through
        // onActivityResult, where updatePostCounts needs to know which object to patch.
        detailPost = feedItem;
        Intent intent = new Intent();
        intent.putExtra("KEY_EXTRA_DATA", feedItem.data.get("PostId"));
        intent.putExtra("shareEnabled", shareEnabled);
        ActivityNavigator.openScreen(
                getActivity(),
                intent,
                ActivityNavigator.POST_DETAIL,
                Localizer.getString("attendee_title_detail"),
                ActivityNavigator.ActivityType.Activity,
                true
        );
    }

    /**
     * Shared by two flows: screenType 1 with a PostId opens the comment screen from
     * openCommentScreen, and screenType 2 with topicId opens the new-post screen from the post
     * prompt. Their results arrive as KEY_COMMENT_SUCCESS and KEY_POST_SUCCESS in
     * onActivityResult.
     */
    private void openPostScreen(int screenType, String screenTitle, String extraFeedData) {
        Intent intent = new Intent();
        intent.putExtra("KEY_SCREEN_TYPE", screenType);
        intent.putExtra("shareEnabled", shareEnabled);
        intent.putExtra("KEY_EXTRA_DATA", extraFeedData);
        ActivityNavigator.openScreen(
                getActivity(),
                intent,
                ActivityNavigator.POST_SCREEN,
                screenTitle,
                ActivityNavigator.ActivityType.Activity,
                true
        );
    }

    /**
     * Turns raw server fields into display values in place. It is called from PostLoadTask's
     * background thread and from addNewPost on the main thread. synchronized keeps them from
     * sharing the one SimpleDateFormat at the same time, which that class does not support. After
     * it runs, TimeStampCreated holds relative text rather than a parseable time, so an item must
     * not be decoded twice for correct times. It needs dateFormat to be built already.
     */
    private synchronized void decodePostFields(FeedItem feedItem) {
        // FULL_NAME joins FirstName and name with a space. PostAdapter shows this key as the
        // author name.
        feedItem.put("FULL_NAME", StringUtils.join(" ", feedItem.data.get("FirstName"), feedItem.data.get("name")));
        String created = feedItem.data.get("TimeStampCreated");
        if (!StringUtils.isEmpty(created)) {
            try {
                // Parses the value as UTC and replaces it with TimeUtils' relative text. If
                // parsing fails, the raw string stays and is shown as is.
                feedItem.put("TimeStampCreated", TimeUtils.getTimeAgo(dateFormat.parse(created).getTime()));
            } catch (ParseException e) {
            }
        }
        String postText = feedItem.data.get("PostText");
        if (!StringUtils.isEmpty(postText)) {
            try {
                // Percent-decodes the post text, so "Hello%20world%21" becomes "Hello world!" and
                // a '+' becomes a space. If decoding throws, the original text is kept.
                feedItem.put("PostText", URLDecoder.decode(postText, "UTF-8"));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Linear scan that returns true on the first item whose PostId equals postId. Null items and
     * items without a PostId are skipped, and an empty list returns false. onPostsLoaded uses it
     * to avoid appending a single post that is already shown.
     */
    public static boolean containsPost(List<FeedItem> posts, String postId) {
        for (FeedItem item : posts) {
            if (item != null && item.has("PostId")) {
                String id = item.getString("PostId");
                if (id.equals(postId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Acts only when polls are enabled and the device is online. Otherwise the banner keeps its
     * current visibility. Polls belong only to the general feed (no topicId, or the general topic
     * id). There it starts a PollLoader, which reports back through this fragment as PollListener.
     * Any other topic hides the banner.
     */
    private void refreshPollBanner() {
        if (pollsEnabled && NetworkUtils.isOnline(getActivity())) {
            if (StringUtils.isEmpty(topicId) || "TOPIC_ID_GENERAL_".equals(topicId)) {
                PollLoader loader = new PollLoader(this);
                loader.load();
                pollVoteLayout.setVisibility(View.VISIBLE);
            } else {
                pollVoteLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads the next page when the list is scrolled to the end. The offset is the count of posts
     * reported so far. For example, header counts of 20 and then 15 give postCount 35, so the next
     * request starts at 35. posts is null after onDestroyView, so no load starts then.
     */
    private void loadNextPage() {
        if (posts == null) return;

        // postCount already includes every page received so far. Setting the offset before the
        // load also makes onPostsLoaded see a non-zero pageOffset, so the next header count is
        // added rather than replacing the total.
        pageOffset = postCount;

        if (hashtagMode) {
            startHashtagLoad(false, pageOffset, sortMode, hashtag, true);
        } else {
            // fetchAll is true and no progress dialog is shown for paging. forceReload is true
            // once socialCount is at least 25, which makes startPostLoad replace a task already
            // loading this offset instead of skipping the request.
            startPostLoad(false, pageOffset, sortMode, showOrganizer, showAttendee, showSpeaker, showFacebook, showTwitter, false, true, socialCount >= 25);

        }
    }

    /**
     * Reads active polls marked for the feed for the current event from the local database, on the
     * calling thread. It then drops the ones outside their time window. Polls whose start or end
     * equals the literal "0000-00-00 00:00:00" are kept without a time check. It returns a list
     * that may be empty.
     */
    private List<PollObject> loadActivePolls() {
        Cursor cursor = DataStore.getDatabase().rawQuery("SELECT * FROM votingpolls WHERE votingpolls.showinactivityfeed==1 and votingpolls.isactive==1 and votingpolls.eventid == " + EventSession.getInstance().getEventId(), null);
        List<PollObject> polls = new PollObject().fromCursor(cursor);


        // The cursor is closed as soon as fromCursor has turned it into objects.
        cursor.close();

        ArrayList<PollObject> pollsCopy = new ArrayList<>();

        // The loop walks this copy while removing from polls, so removals during iteration do not
        // throw ConcurrentModificationException.
        pollsCopy.addAll(polls);


        for (PollObject pollObject : pollsCopy) {
            String startDate = pollObject.getStartTime();
            String endDate = pollObject.getEndTime();
            // A new formatter is built for each poll with the same pattern as dateFormat. The
            // event row is also looked up again on every pass.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
            FeedItem feedItem = DataStore.findItem("events", "id", EventSession.getInstance().getEventId());

            String timezone = feedItem.getString("timezone");


            // The formatter is switched to UTC only when the event row has a timezone value.
            // Otherwise it parses in the device's default zone.
            if (!StringUtils.isEmpty(timezone))
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            if (!startDate.equalsIgnoreCase("0000-00-00 00:00:00") && !endDate.equalsIgnoreCase("0000-00-00 00:00:00")) {
                Date startDat = null, endDat = null;
                try {
                    startDat = simpleDateFormat.parse(startDate);
                    endDat = simpleDateFormat.parse(endDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                long starttime = startDat.getTime();
                long endtime = endDat.getTime();
                long currenttime = System.currentTimeMillis();


                // Both differences must be strictly positive to keep the poll. For example, a
                // start one hour ago and an end one hour ahead give fromStart of 3,600,000 ms and
                // fromEnd of 3,600,000 ms, so the poll stays. At exactly the start or end instant
                // a difference is 0, and the poll is removed.
                long fromStart = currenttime - starttime;
                long fromEnd = endtime - currenttime;

                if (fromStart > 0 && fromEnd > 0) {

                } else polls.remove(pollObject);
            }
        }

        return polls;
    }

    /**
     * Answers from SessionManager each time, so a login made on another screen is seen on the next
     * click.
     */
    private boolean hasSession() {
        return SessionManager.isLoggedIn();
    }

    /**
     * Starts a load of hashtag posts. If a task exists for the same page and this is not a
     * refresh, the request is dropped. postLoadTask is not cleared when a task finishes, so this
     * compares with the last task started, even if it already completed. Repeated end-of-list
     * scrolls therefore do not fetch the same offset twice. Otherwise the old task is cancelled
     * and replaced.
     */
    private void startHashtagLoad(boolean isRefresh, int pageNumber, String sortMode, String hashtag, boolean fetchAll) {
        if (postLoadTask != null) {
            if (!isRefresh && pageNumber == postLoadTask.getPageIndex()) {

                Log.d("TC : ActivityFeedFragment", "loading post skip : Already loading");
                return;


            } else {


                // cancel(true) means the old task's onPostExecute never runs, so a stale page
                // cannot overwrite the list. Its onCancelled only closes its dialog.
                postLoadTask.cancel(true);
                postLoadTask = null;

            }

        }

        // The hashtag constructor leaves the source flags false and the progress dialog off.
        // execute gets no parameters, because doInBackground reads params[0] only when the hashtag
        // is empty.
        postLoadTask = new ActivityFeedFragment2.PostLoadTask(this, pageNumber, sortMode, hashtag, isRefresh, fetchAll);
        postLoadTask.execute();
    }

    /**
     * Same skip rule as startHashtagLoad, except that forceReload also forces the running
     * task to be replaced. PostLoadTask takes speaker before attendee, the reverse of this
     * method's parameter order.
     */
    private void startPostLoad(boolean isRefresh, int pageNumber, String sortMode,
                               boolean isOrganizer, boolean isAttendee, boolean isSpeaker, boolean isFacebook, boolean isTwitter, boolean showProgressDialog, boolean fetchAll, boolean forceReload) {
        if (postLoadTask != null) {
            if (!isRefresh && !forceReload && pageNumber == postLoadTask.getPageIndex()) {

                Log.d("TC : ActivityFeedFragment", "loading post skip : Already loading");
                return;


            } else {


                postLoadTask.cancel(true);
                postLoadTask = null;

            }

        }

        postLoadTask = new ActivityFeedFragment2.PostLoadTask(this, pageNumber, sortMode, isOrganizer, isSpeaker, isAttendee, false, isTwitter, isRefresh, showProgressDialog, fetchAll);
        // topicId is passed as params[0] and may be null for the general feed.
        postLoadTask.execute(topicId);
    }

    // =========================================================
    // FILTER / INTERFACE HELPERS
    // =========================================================
    public void applyFilters(boolean organizer, boolean attendee, boolean speaker,
                             boolean twitter, boolean facebook, boolean instagram) {

        // Stores the new source filters so that later paging, refresh and sort loads use them.
        // Then it reloads from offset 0 as a refresh with a progress dialog. The instagram
        // argument is not stored.
        showOrganizer = organizer;
        showAttendee = attendee;
        showSpeaker = speaker;
        showTwitter = twitter;
        showFacebook = facebook;

        pageOffset = 0;
        startPostLoad(true, 0, sortMode,
                organizer, attendee, speaker, facebook, twitter,
                true, // showProgressDialog
                false,
                false);
    }

    /**
     * Adds one to the ReplyCount of the post whose comment screen was opened, for example "4"
     * becomes "5". The update is done locally rather than by reloading. An empty or non-numeric
     * count is left unchanged. The whole list is redrawn, because the item's position is not
     * tracked.
     */
    private void incrementReplyCount() {
        if (replyPost == null)
            return;

        String replyCount = replyPost.data.get("ReplyCount");
        if (StringUtils.isEmpty(replyCount)) {
            return;
        }
        try {
            int replyCountInt = Integer.parseInt(replyCount);
            replyCountInt++;
            replyPost.data.put("ReplyCount", String.valueOf(replyCountInt));
            if (postAdapter != null) {
                postAdapter.notifyDataSetChanged();
            }
        } catch (NumberFormatException e) {

        }
    }

    /**
     * Runs for the filter menu item. It finds the fragment in R.id.contentbox1 and, only if it is
     * an ActivityFeedFragment, asks it to toggle its filters. Any other fragment, or none, means
     * nothing happens.
     */
    private void notifyContentFragment() {
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        if (fragment instanceof ActivityFeedFragment) {
            (( ActivityFeedFragment) fragment).toggleFilters();
        }
    }

    /**
     * While offline it shows a toast and sends nothing. The request runs on a new thread, and the
     * result goes to resultListener.
     */
    private void likePost(final Context context, final FeedItem item, final ActivityFeedRepository.ResultListener resultListener) {
        // Checked here and again in PostAdapter.onClick, so a direct call while offline also shows
        // the toast.
        if (!NetworkUtils.isOnline()) {
            Toast.makeText(getContext(), Localizer.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }

        // A plain thread is started for each like. Nothing tracks it, so it keeps running after
        // the fragment is gone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new ActivityFeedRepository().sendLike(context, item, resultListener);
            }
        }).start();

    }

    /**
     * Builds the just-created post from its id through parsePost on the main thread and decodes it
     * like loaded posts. It updates the list even when the view is gone, because posts is
     * recreated if it was nulled. It touches views only while they exist.
     */
    private void addNewPost(String postId) {
        FeedItem feedItem = new ActivityFeedRepository().parsePost(postId);
        decodePostFields(feedItem);
        if (posts == null) {
            posts = new ArrayList<>();
        }
        // In most-recent order the new post goes first. In any other order it is appended at the
        // end of what is loaded.
        if ("mostrecent" == sortMode) {
            posts.add(0, feedItem);
        } else {
            posts.add(posts.size(), feedItem);
        }

        if (getView() == null) return;
        getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
        getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
        sideLine.setVisibility(View.VISIBLE);
        postTypeIcon.setVisibility(View.VISIBLE);
        // false keeps the scroll position, because this is an insert, not a reset.
        refreshAdapter(false);
    }

    private void openCommentScreen(FeedItem feedItem) {
        // Remembered so that a KEY_COMMENT_SUCCESS result can bump this item's count.
        replyPost = feedItem;
        openPostScreen(1, Localizer.getString("activityfeed_action_comment"), feedItem.data.get("PostId"));
    }

    /**
     * The view must be the post's image-and-text container that PostAdapter stores under the
     * R.id.view_post_image_text tag. Any other view shows a generic error toast. When storage
     * permission is needed, the post and view wait for request 77. Otherwise sharing starts at
     * once.
     */
    private void onSharePost(FeedItem postItem, View postImageView) {
        if (R.id.view_post_image_text != postImageView.getId()) {
            Toast.makeText(getContext(), Localizer.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (PermissionUtils.needsStoragePermission(getActivity())) {
            pendingPost = postItem;
            pendingView = postImageView;
            PermissionUtils.requestPermission(getActivity(), 77);
        } else {
            sharePost(postItem, postImageView);
        }
    }

    /**
     * Logs the share, then starts a PostShareTask. The task gets a link built from the event id
     * and post id, the view to render, and, for picture posts only, the image URL. Otherwise the
     * image URL is an empty string.
     */
    private void sharePost(FeedItem feedItem, View postImageView) {
        String postId = feedItem.data.get("PostId");
        Analytics.instance.trackEvent("sharepost", "post", postId);

        String postType = feedItem.data.get("Type");
        String postImageUrl = "";
        if (!StringUtils.isEmpty(postType) && "picture".equals(postType)) {
            postImageUrl = feedItem.data.get("PostImage");
        }
        if (shareTask != null) {
            shareTask.cancel(true);
            shareTask = null;
        }
        String eventId = EventSession.getInstance().getEventId();
        // The template has two placeholders for event id and post id. The trailing empty argument
        // has no placeholder and is ignored by String.format.
        String url = String.format(ApiUrls.getCookieUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s"), eventId, feedItem.getString("PostId"), "");
        shareTask = new ShareHelper.PostShareTask(this, url, postImageView, feedItem);
        shareTask.execute(postImageUrl);
    }

    private void showSortOptions() {
        // Both checks stop the dialog from opening when the fragment is detached or has no view.
        if (getView() == null) return;
        if (getActivity() == null) return;
        showSortDialog();
    }

    /**
     * Values 3 and 4 are the ids that showSortDialog gives its two SortOption entries. Any other
     * value does nothing. Both branches reset to offset 0, show the progress dialog and force a
     * refresh. Only "most popular" refuses to run while offline.
     */
    private void onSortSelected(int which) {
        boolean isRefresh = true;
        switch (which) {
            case 3:
                sortMode = "mostrecent";
                pageOffset = 0;
                isRefresh = true;
                startPostLoad(isRefresh, pageOffset, sortMode, showOrganizer, showAttendee, showSpeaker, showFacebook, showTwitter, true, false, false);
                break;
            case 4:
                if (!NetworkUtils.isOnline()) {
                    Toast.makeText(getContext(), Localizer.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                    return;
                }
                sortMode = "mostpopular";
                pageOffset = 0;
                isRefresh = true;
                startPostLoad(isRefresh, pageOffset, sortMode, showOrganizer, showAttendee, showSpeaker, showFacebook, showTwitter, true, false, false);
                break;
            default:
                break;
        }
    }

    /**
     * Only non-empty values overwrite the fields of detailPost. When all three are empty nothing
     * changes.
     */
    private void updatePostCounts(String likeCount, String commentCount, String postLikedByUser) {
        if (detailPost == null) return;
        if (StringUtils.isEmpty(likeCount) && StringUtils.isEmpty(commentCount) && StringUtils.isEmpty(postLikedByUser)) {
            return;
        }
        if (!StringUtils.isEmpty(likeCount)) {
            detailPost.data.put("LikeCount", likeCount);
        }
        if (!StringUtils.isEmpty(commentCount)) {
            detailPost.data.put("ReplyCount", commentCount);
        }
        if (!StringUtils.isEmpty(postLikedByUser)) {
            detailPost.data.put("Like", postLikedByUser);
        }
        // The whole list is redrawn because the position of detailPost is not tracked.
        if (postAdapter != null) {
            postAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the poll strip from the database after each load in the general feed, so the
     * adapter and snap helper are created again each time. It must run while the view exists,
     * because it uses getView. That holds when it is called from onPostsLoaded after the view
     * check there. With no active polls the strip is hidden. With polls, the data views are forced
     * visible even when there are no posts.
     */
    private void setupPolls() {
        polls = new ArrayList<>();
        pollRecycler.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setItemPrefetchEnabled(true);
        pollRecycler.setLayoutManager(layoutManager);
        pollRecycler.setPadding(0, 0, 0, 5);
        polls = loadActivePolls();
        if (polls.size() > 0) {
            // The "103" module key and the false flag are passed as they stand to PollAdapter.
            pollAdapter = new PollAdapter(polls, ActivityFeedFragment2.this, getActivity(), "103", false);

            // PagerSnapHelper makes the sideways strip settle on one poll per swipe.
            SnapHelper snapHelper = new androidx.recyclerview.widget.PagerSnapHelper();
            // SnapHelper.attachToRecyclerView throws IllegalStateException if an OnFlingListener
            // is already set. Clearing it, and the scroll listeners of the earlier call, lets this
            // method attach again on every call.
            pollRecycler.setOnFlingListener(null);
            pollRecycler.clearOnScrollListeners();
            snapHelper.attachToRecyclerView(pollRecycler);
            pollRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_DRAGGING:

                            break;
                        case RecyclerView.SCROLL_STATE_IDLE:
                            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                            layoutManager.getChildCount();
                            break;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // The poll adapter is redrawn on every scroll callback of the strip.
                    pollAdapter.notifyDataSetChanged();
                }
            });
            // Showing the data area here makes polls visible even when onPostsLoaded has just
            // shown the no-content view.
            getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            sideLine.setVisibility(View.VISIBLE);
            postTypeIcon.setVisibility(View.VISIBLE);
            pollRecycler.setVisibility(View.VISIBLE);
            pollRecycler.setAdapter(pollAdapter);
        } else {
            pollRecycler.setVisibility(View.GONE);
        }
    }

    /**
     * The first call creates the adapter and layout manager. Later calls call notifyDataSetChanged on
     * the adapter, and on a refresh they return to position 0, but only when the list is not
     * empty.
     */
    private void refreshAdapter(boolean isRefresh) {
        if (postAdapter == null) {
            // Vertical scrolling is turned off so that the outer NestedScrollView moves the whole
            // page. That scroll view's listener drives paging through loadNextPage.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            // The adapter reads the fragment's posts field at bind time. Replacing posts with a
            // new list therefore needs only a notify, not a new adapter.
            postAdapter = new PostAdapter(this, textColor, shareEnabled, imageLabel);
            recyclerPosts.setLayoutManager(layoutManager);
            recyclerPosts.setAdapter(postAdapter);
        } else {
            postAdapter.notifyDataSetChanged();
            // On a refresh the list returns to the top, but only when there are items, so an empty
            // list never scrolls to a position that does not exist.
            if (isRefresh && postAdapter.getItemCount() > 0) {
                recyclerPosts.scrollToPosition(0);
            }
        }
    }

    /**
     * Runs on the main thread when PostLoadTask finishes. It merges newPosts into posts (replacing
     * them when reset is true, appending otherwise) and switches between the no-content and data
     * views. A missing view makes it return early without touching posts.
     */
    private void onPostsLoaded(List<FeedItem> newPosts, boolean reset) {
        if (getView() == null) return;
        getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
        // The empty state is used only when nothing came back and either this is a reset or
        // nothing was shown before. For example, a later page that returns an empty list while 10
        // posts are shown goes to the else branch. There nothing is appended, and the 10 posts
        // stay visible.
        if ((reset || posts == null || posts.isEmpty()) && (newPosts == null || newPosts.isEmpty())) {
            if (posts != null) {
                if (reset) {
                    if (newPosts == null) {
                        posts.clear();
                    } else {
                        posts = newPosts;
                    }
                } else {
                    if (newPosts != null) {
                        posts.addAll(newPosts);
                    }
                }
                refreshAdapter(reset);
            }
            // The data area stays visible next to the no-content message, so the header and post
            // prompt remain usable.
            getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            sideLine.setVisibility(View.GONE);
            postTypeIcon.setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            sideLine.setVisibility(View.VISIBLE);
            if (posts == null) {
                posts = new ArrayList<>();
            }

            if (newPosts != null && !newPosts.isEmpty()) {
                // The first item is the page header only when it carries both count keys. It is
                // removed before merging, so it is never shown as a post.
                if (newPosts.get(0).has("KEY_POST_COUNT") && newPosts.get(0).has("KEY_POST_SOCIAL_COUNT")) {
                    int postCountInt = Integer.valueOf(newPosts.get(0).getOrDefault("KEY_POST_COUNT", "0"));
                    socialCount = Integer.valueOf(newPosts.get(0).getOrDefault("KEY_POST_SOCIAL_COUNT", "0"));
                    if (pageOffset == 0) {
                        // On a reset or the first page the header count becomes the total. On
                        // later pages it is added, so paging continues at the new total.
                        postCount = postCountInt;
                    } else {
                        postCount += postCountInt;
                    }
                    newPosts.remove(0);
                }
            }
            if (reset) {
                // A reset adopts the loaded list itself as posts, so that list becomes the one the
                // adapter reads.
                posts = newPosts;
            } else {
                if (newPosts != null) {
                    // A single returned post is appended only if its PostId is not already shown,
                    // for example one added locally by addNewPost. Two or more posts are appended
                    // without a check.
                    if (newPosts.size() == 1 && !containsPost(posts, newPosts.get(0).getString("PostId"))) {
                        posts.addAll(newPosts);
                    } else if (newPosts.size() > 1) {
                        posts.addAll(newPosts);
                    }
                }
            }
            refreshAdapter(reset);
            // The source-type icon in the header is hidden in hashtag mode and shown otherwise.
            if (hashtagMode) {
                postTypeIcon.setVisibility(View.GONE);
            } else {
                postTypeIcon.setVisibility(View.VISIBLE);
            }
        }

        // Polls are reloaded after every load, whether empty or not, and only in the general,
        // non-hashtag feed.
        if (!hashtagMode && pollsEnabled && (StringUtils.isEmpty(topicId) || "TOPIC_ID_GENERAL_".equals(topicId))) {
            setupPolls();
        }
    }

    /**
     * Does nothing until setupPolls has created an adapter. An empty result leaves the adapter
     * showing its previous polls.
     */
    public void refreshPolls() {
        if (pollAdapter != null) {
            polls = loadActivePolls();
            if (polls.size() > 0) {
                pollAdapter.updatePolls(polls);
            }
        }
    }

    // =========================================================
    // LIFECYCLE / INITIALIZATION
    // =========================================================

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Records a list view of module "103" for screen tracking.
        com.melvovio.app.utils.ScreenTracker.trackScreen(this, com.melvovio.app.utils.ScreenTracker.getScreenName("103", "list", null));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is shared by the comment, new-post and detail screens. The "type" extra tells
        // them apart.
        if (requestCode == 0) {
            if (Activity.RESULT_OK == resultCode) {
                if (data == null) {
                    // An OK result with no data, or with an empty type, returns before replyPost
                    // and detailPost are cleared. Any other request-0 result, including a
                    // cancelled one, clears them below.
                    return;
                }
                String resultType = data.getStringExtra("type");
                if (StringUtils.isEmpty(resultType)) return;
                if ("KEY_COMMENT_SUCCESS".equals(resultType)) {
                    incrementReplyCount();
                } else if ("KEY_POST_SUCCESS".equals(resultType)) {
                    String postId = data.getStringExtra("KEY_EXTRA_DATA");
                    // The new post's id arrives in KEY_EXTRA_DATA, and addNewPost builds and
                    // inserts it.
                    addNewPost(postId);
                } else if ("KEY_UPDATE_POST".equals(resultType)) {
                    String likeCount = data.getStringExtra("KEY_LIKE_COUNT");
                    String commentCount = data.getStringExtra("KEY_COMMENT_COUNT");
                    String postLikedByUser = data.getStringExtra("KEY_POST_LIKED_BY_USER");
                    updatePostCounts(likeCount, commentCount, postLikedByUser);
                }
            }
            replyPost = null;
            detailPost = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Because the instance is retained, onCreate and the first loads run once, not again on
        // rotation. Only the view methods rerun.
        setRetainInstance(true);

        // ViewModelProviders.of needs an attached activity, which onCreate has.
        viewModel = ViewModelProviders.of(getActivity()).get(PostActionViewModel.class);

        if (getArguments() != null) {
            // A missing "type" defaults to "", which means topic mode.
            String type = getArguments().getString("type", "");
            hashtagMode = type.equals("KEY_SOURCE_HASHTAG");
            if (hashtagMode) {
                hashtag = getArguments().getString("KEY_EXTRA_DATA", "");
                // Hashtag mode always includes organizer, speaker and attendee posts and excludes
                // Facebook and Twitter posts, whatever the arguments say.
                showOrganizer = true;
                showSpeaker = true;
                showAttendee = true;
                showFacebook = false;
                showTwitter = false;
            } else {
                topicId = getArguments().getString("id");
                // Each source flag falls back to its default when the argument is absent. Facebook
                // and Twitter are off unless asked for.
                showOrganizer = getArguments().getBoolean("organizer", true);
                showSpeaker = getArguments().getBoolean("speaker", true);
                showAttendee = getArguments().getBoolean("attendee", true);
                showFacebook = getArguments().getBoolean("facebook", false);
                showTwitter = getArguments().getBoolean("twitter", false);

            }
            // featureId may be null when the argument is absent. It is logged as is.
            String featureId = getArguments().getString("launcherid", null);

            Analytics.instance.trackEvent("launcher", featureId, "feed");
        }

        dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Only warns while offline. The loads below still start.
        if (!NetworkUtils.isOnline()) {
            Toast.makeText(getContext(), Localizer.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
        }


        if (userTask != null) {
            userTask.cancel(true);
            userTask = null;
        }
        // The user row is loaded once per fragment instance to fill the header avatar.
        userTask = new UserLoadTask(ActivityFeedFragment2.this);
        userTask.execute();


        if (hashtagMode) {
            // Both first loads count as a refresh, so their result replaces posts. pageOffset is
            // still 0 here.
            startHashtagLoad(true, pageOffset, sortMode, hashtag, true);
        } else {
            startPostLoad(true, pageOffset, sortMode, showOrganizer, showAttendee, showSpeaker, showFacebook, showTwitter, false, false, false);
        }

        // This is set after the load starts but before its onPostExecute can run on the main
        // thread, so onPostsLoaded always sees the value.
        pollsEnabled = FeatureFlags.hasModule("105") || FeatureFlags.hasModule("110");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (hashtagMode) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }

        // Item id 1 is sort and id 2 is filter; onOptionsItemSelected dispatches on these ids. Hashtag mode adds
        // neither item.
        MenuItem item = menu.add(0, 1, 0, Localizer.getString("general_action_sort"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Both icons are tinted with the navigation color.
        Drawable sort = UiHelper.getTintedDrawable(getActivity(), R.drawable.icon_sessionfilter, Localizer.getColor("navigationColor"));
        item.setIcon(sort);

        item = menu.add(0, 2, 1, Localizer.getString("general_action_filter"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        Drawable filter = UiHelper.getTintedDrawable(getActivity(), R.drawable.ic_filter, Localizer.getColor("navigationColor"));
        item.setIcon(filter);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the feed layout and keeps references to the views that other methods update. It
        // wires the outer scroll view to page loading. Because the instance is retained, this runs
        // again on each rebuild, while the loaded data stays in the fields.
        View rootView = inflater.inflate(R.layout.layout_activity_feed, container, false);
        profileImage = rootView.findViewById(R.id.iv_profile_picture);
        initialsText = rootView.findViewById(R.id.tv_initial);
        recyclerPosts = rootView.findViewById(R.id.rv_posts);
        postPrompt = rootView.findViewById(R.id.tv_post);
        swipeRefresh = rootView.findViewById(R.id.view_swipe_refresh);
        pollRecycler = rootView.findViewById(R.id.recycle_view_poll);
        // The post list does not take part in nested scrolling, so the outer NestedScrollView
        // handles all scrolling and its listener sees the end of the page.
        recyclerPosts.setNestedScrollingEnabled(false);
        postTypeIcon = rootView.findViewById(R.id.iv_post_type);
        pollVoteLayout = rootView.findViewById(R.id.rel_poll_vote);
        ViewTextUtils.setLocalizedText(rootView, R.id.no_content_text, "activityfeed_label_no_content_yet");
        int overlayColor = Localizer.getColor("actionImageOverlayColor");
        // pollsEnabled is read here, so the banner and poll icon appear only when onCreate has already
        // set it.
        if (pollsEnabled) {
            pollVoteLayout.setVisibility(View.VISIBLE);
            postTypeIcon.setImageDrawable(UiHelper.getTintedDrawable(getActivity(), R.drawable.poll_icon_live, overlayColor));
        }
        UiHelper.applyFontsRecursive((ViewGroup) rootView);
        // Read before any adapter exists. refreshAdapter passes it to PostAdapter, which applies
        // it to every new row.
        textColor = Localizer.getColor("textcolor");
        initialsText.setTextColor(textColor);
        sideLine = rootView.findViewById(R.id.side_line);
        shareEnabled = FeatureFlags.isEnabled("103", EventSession.getInstance().getEventId());

        NestedScrollView scrollView = rootView.findViewById(R.id.scroller);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange( NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The last child is taken as the scrolled content.
                View contentView = v.getChildAt(v.getChildCount() - 1);

                // This is how far the content can scroll. For example, content 3000 px tall in a
                // 1800 px viewport gives diff 1200, so reaching scrollY 1200 while moving down
                // triggers the next page.
                int diff = (contentView.getMeasuredHeight() - v.getMeasuredHeight());


                boolean endReach = (scrollY >= diff);

                // Only downward movement counts, so moving up near the bottom does not load.
                boolean dir = (scrollY > oldScrollY);


                // load the next page when scrolled down to the end
                if (endReach && dir) {
                    loadNextPage();
                }

            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (userTask != null) {
            userTask.cancel(true);
            userTask = null;
        }

        if (postLoadTask != null) {
            postLoadTask.cancel(true);
            postLoadTask = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the poll adapter null, refreshPolls does nothing until setupPolls builds a new one.
        pollAdapter = null;
        moduleKey = null;
        postTypeIcon = null;
        pollVoteLayout = null;
        sideLine = null;
        pollRecycler = null;
        // After this, getItemCount returns 0 and loadNextPage returns early.
        posts = null;
        polls = null;
    }

    // =========================================================
    // MENU / FILTERS
    // =========================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 1 and 2 are handled here, and the call always falls through to super and returns its
        // result.
        switch (item.getItemId()) {
            case 1:
                showSortOptions();
                break;
            case 2:
                notifyContentFragment();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. The pending share is cleared whether or not the
        // permission was granted.
        if (requestCode == 77) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sharePost(pendingPost, pendingView);
            }
            pendingPost = null;
            pendingView = null;
        }
    }

    private void showSortDialog() {
        // The ids 3 and 4 are the values onSortSelected switches on. The labels are localized.
        List<SortOption> options = new ArrayList<>(2);
        options.add(new SortOption(3, Localizer.getString("activityfeed_action_most_recent")));
        options.add(new SortOption(4, Localizer.getString("activityfeed_action_most_popular")));
        DialogHelper.showOptionsDialog(
                getContext(),
                options,
                new DialogHelper.FilterPopupListener() {
                    @Override
                    public void onOptionSelected(int index, String selected) {
                        onSortSelected(index);
                    }
                }
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // The poll banner is checked again each time onResume runs.
        refreshPollBanner();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (hashtagMode) {
            swipeRefresh.setEnabled(false);
            swipeRefresh.setRefreshing(false);
        } else {
            view.findViewById(R.id.view_add_post).setVisibility(View.VISIBLE);
            swipeRefresh.setOnRefreshListener(this);
        }
        // The page background is a fixed light grey.
        view.setBackgroundColor(Color.parseColor("#eeeeee"));

        postPrompt.setText(Localizer.getString("activityfeed_label_on_your_mind"));
        postPrompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creating a post needs a session. Without one, the login prompt is shown instead.
                if (ActivityFeedFragment2.this.hasSession()) {
                    ActivityFeedFragment2.this.openPostScreen(
                            2,
                            Localizer.getString("activityfeed_action_post"),
                            topicId
                    );
                } else {
                    showLoginRequired();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        pageOffset = 0;
        refreshPollBanner();
        startPostLoad(true, pageOffset, sortMode, showOrganizer, showAttendee, showSpeaker, showFacebook, showTwitter, false, false, false);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Loads the signed-in user's row in the background for the header avatar. The application
     * context is passed to the repository. The result goes to showProfile only while the fragment
     * is still reachable.
     */
    private class UserLoadTask extends AsyncTask<Void, Void, FeedItem> {
        private WeakReference<ActivityFeedFragment2> fragmentRef;

        public UserLoadTask(ActivityFeedFragment2 fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected FeedItem doInBackground(Void... voids) {
            if (fragmentRef.get() == null) return null;
            // A fragment without a context returns null, and showProfile only logs that.
            if (fragmentRef.get().getContext() == null) return null;
            return new ActivityFeedRepository().loadCurrentUser(fragmentRef.get().getContext().getApplicationContext());
        }

        @Override
        protected void onCancelled(FeedItem o) {
            super.onCancelled(o);

        }

        @Override
        protected void onPostExecute(FeedItem userFeedItem) {
            super.onPostExecute(userFeedItem);
            if (fragmentRef.get() == null) return;
            fragmentRef.get().showProfile(userFeedItem);
        }


    }

    /**
     * Reads the fragment's posts list directly by position, so every change to that list must be
     * followed by a call to notifyDataSetChanged. It holds the fragment weakly and binds nothing once
     * the fragment is gone.
     */
    private static class PostAdapter extends RecyclerView.Adapter<PostViewHolder> implements View.OnClickListener {
        private WeakReference<ActivityFeedFragment2> fragmentRef;
        private int textColor;
        private String imageDescription;
        /**
         * All labels and formats are localized once when the adapter is constructed.
         */
        private String likedUsersFormat = Localizer.getString("activityfeed_message_users_liked");
        private String commentedUsersFormat = Localizer.getString("activityfeed_message_users_commented");
        private String shareLabel = Localizer.getString("general_action_share");
        private String likeLabel = Localizer.getString("general_action_like");
        private String commentLabel = Localizer.getString("activityfeed_action_comment");
        private int postWidth;
        private boolean showShare;

        private PostAdapter(ActivityFeedFragment2 fragment, int textColor, boolean shareEnabled, String imageDescription) {
            fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
            showShare = shareEnabled;
            // Width used for the square resize of upright images: the screen width minus 40 dp.
            // For example, on a 1080 px screen where 40 dp is 120 px, it is 960.
            postWidth = fragment.getResources().getDisplayMetrics().widthPixels - UiHelper.dpToPx(40);
            this.imageDescription = imageDescription;
        }

        @Override
        public void onBindViewHolder(PostViewHolder holder, int position) {
            if (fragmentRef.get() == null) return;
            // Reads the fragment's live list by position. getItemCount reads the same list, so
            // both agree as long as changes are followed by a notify.
            FeedItem feedItem = fragmentRef.get().posts.get(position);
            holder.postText.setModeType(MelvovioTextView.MODE_URL);
            holder.postText.setModeType(MelvovioTextView.MODE_HASHTAG);
            holder.postText.setModeType(MelvovioTextView.MODE_LINK);
            String mentionsJsonString = feedItem.data.get("Mentions");

            if (!StringUtils.isEmpty(mentionsJsonString)) {

                try {
                    // Builds mention tokens from the Mentions JSON. FirstName "A B" and name "C"
                    // give "@A B_C", and after spaces become underscores, "@A_B_C". Only a name
                    // gives "@C". If both are empty, an empty token is still added. Malformed JSON
                    // skips mention mode for this row.
                    JSONArray mentions = new JSONArray(mentionsJsonString);
                    int count = mentions.length();
                    if (count > 0) {
                        ArrayList<String> mentionList = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) {
                            JSONObject user = mentions.getJSONObject(i);
                            StringBuilder build = new StringBuilder();
                            String first = user.optString("FirstName");
                            if (!StringUtils.isEmpty(first)) {
                                build.append("@");
                                build.append(first);
                            }
                            String last = user.optString("name");
                            if (!StringUtils.isEmpty(last)) {
                                if (StringUtils.isEmpty(build.toString())) {
                                    build.append("@");
                                } else {
                                    build.append("_");
                                }
                                build.append(last);
                            }
                            String username = build.toString().replaceAll(" ", "_");
                            mentionList.add(username);
                        }
                        if (!mentionList.isEmpty()) {
                            holder.postText.setModeType(MelvovioTextView.MODE_MENTION);
                            holder.postText.setCustomPattern(mentionList);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            String firstName = feedItem.data.get("FirstName");
            String lastName = feedItem.data.get("name");
            String userImageUrl = feedItem.data.get("imageurl");
            // With no avatar URL the initials are shown. Both views are set either way, because
            // the holder may be recycled from another post.
            if (StringUtils.isEmpty(userImageUrl)) {
                holder.avatarImage.setVisibility(View.GONE);
                holder.avatarInitials.setVisibility(View.VISIBLE);
                holder.avatarInitials.setText(StringUtils.getInitials(firstName, lastName));
            } else {
                holder.avatarImage.setVisibility(View.VISIBLE);
                holder.avatarInitials.setVisibility(View.GONE);
                if (fragmentRef.get() != null) {
                    ImageLoader.load(holder.avatarImage, userImageUrl, R.drawable.icon_exhibitors);
                }
            }
            // FULL_NAME is built by decodePostFields.
            holder.nameText.setText(feedItem.data.get("FULL_NAME"));
            String postText = feedItem.data.get("PostText");
            if (StringUtils.isEmpty(postText)) {
                holder.postText.setVisibility(View.GONE);
            } else {
                holder.postText.setVisibility(View.VISIBLE);
                // The text is passed through StringUtils.cleanText before it is shown.
                String text = StringUtils.cleanText(postText);
                // Any &#39; left after unescaping is turned into an apostrophe.
                if (text.contains("&#39;")) {
                    text = text.replace("&#39;", "\'");
                }
                holder.postText.setText(text);
                // The FeedItem tag is what onClick reads, so every clickable view gets the item as
                // its tag.
                holder.postText.setTag(feedItem);
                holder.postText.setOnClickListener(this);
            }
            String postType = feedItem.data.get("Type");
            String postImageUrl = "";
            if (!StringUtils.isEmpty(postType) && "picture".equals(postType)) {
                postImageUrl = feedItem.data.get("PostImage");
            }
            if (StringUtils.isEmpty(postImageUrl)) {
                holder.postImage.setVisibility(View.GONE);
            } else {
                if (fragmentRef.get() != null) {
                    String width = feedItem.data.get("width");
                    String height = feedItem.data.get("height");
                    holder.postImage.setVisibility(View.VISIBLE);
                    // Landscape images, and images with no usable size, are loaded as they are.
                    // Upright or square images are resized to postWidth by postWidth. For example,
                    // 800x600 loads as is, and 600x800 loads at 960x960 when postWidth is 960. If
                    // either number fails to parse, both end up 0, so the plain load is used.
                    if (!StringUtils.isEmpty(width) && !StringUtils.isEmpty(height)) {
                        int originalHeight = 0;
                        int originalWidth = 0;
                        try {
                            originalWidth = Integer.parseInt(width);
                            originalHeight = Integer.parseInt(height);
                        } catch (NumberFormatException e) {
                            originalWidth = 0;
                        }
                        if (originalHeight == 0 && originalWidth == 0) {
                            ImageLoader.load(holder.postImage, postImageUrl);
                        } else if (originalWidth > originalHeight) {
                            ImageLoader.load(holder.postImage, postImageUrl);
                        } else {
                            ImageLoader.loadResized(holder.postImage, postImageUrl, postWidth, postWidth);
                        }
                    } else {
                        ImageLoader.load(holder.postImage, postImageUrl);
                    }
                }
                holder.postImage.setTag(feedItem);
                holder.postImage.setOnClickListener(this);
            }
            String location = feedItem.getOrDefault("Location", "");
            if (StringUtils.isEmpty(location)) {
                holder.locationText.setVisibility(View.GONE);
            } else {
                try {
                    // The location is percent-decoded like the post text. If decoding fails, the
                    // raw value is shown.
                    location = URLDecoder.decode(location, "UTF-8");
                } catch (Exception exception) {
                }

                holder.locationText.setVisibility(View.VISIBLE);
                holder.locationText.setText(location);
            }
            String postSource = feedItem.getOrDefault("SourceType", "");
            if (fragmentRef.get().likesDisabled) {
                holder.likeButton.setVisibility(View.GONE);
            } else {
                String likeCount = feedItem.data.get("LikeCount");
                if (StringUtils.isEmpty(likeCount)) {
                    holder.likeButton.setVisibility(View.GONE);
                } else {
                    holder.likeButton.setVisibility(View.VISIBLE);
                    // Posts from Twitter, Instagram or Facebook show their like count but get a
                    // disabled button with no listener. Any other source can be liked.
                    switch (postSource) {
                        case "twitter":
                        case "instagram":
                        case "facebook":
                            holder.likeButton.setEnabled(false);
                            holder.likeButton.setOnClickListener(null);
                            break;
                        default:
                            holder.likeButton.setEnabled(true);
                            holder.likeButton.setOnClickListener(this);
                            break;
                    }
                    holder.likeButton.setTag(feedItem);
                    holder.likeCount.setText(likeCount);
                    holder.likeIcon.setContentDescription(likeLabel);
                    holder.likeButton.setContentDescription(String.format(likedUsersFormat, likeCount));
                }
                String likedByUser = feedItem.data.get("Like");
                holder.likeButton.setVisibility(StringUtils.isEmpty(likeCount) ? View.GONE : View.VISIBLE);
                // The icon is dimmed when there is no count or Like is "0", and fully opaque when
                // Like is "1". Any other value keeps the alpha left from the recycled row.
                if (StringUtils.isEmpty(likeCount) || "0".equals(likedByUser)) {
                    holder.likeIcon.setAlpha(.2f);
                } else if ("1".equals(likedByUser)) {
                    holder.likeIcon.setAlpha(1f);
                }
            }
            if (fragmentRef.get().commentsDisabled) {
                holder.replyButton.setVisibility(View.GONE);
            } else {
                String commentCount = feedItem.data.get("ReplyCount");
                if (StringUtils.isEmpty(commentCount)) {
                    holder.replyButton.setVisibility(View.GONE);
                } else {
                    holder.replyButton.setVisibility(View.VISIBLE);
                    // Same source rule as likes: social posts show a comment count but cannot be
                    // opened for commenting.
                    switch (postSource) {
                        case "twitter":
                        case "instagram":
                        case "facebook":
                            holder.replyButton.setEnabled(false);
                            holder.replyButton.setOnClickListener(null);
                            break;
                        default:
                            holder.replyButton.setEnabled(true);
                            holder.replyButton.setOnClickListener(this);
                            break;
                    }
                    holder.replyButton.setTag(feedItem);
                    holder.replyButton.setContentDescription(String.format(commentedUsersFormat, commentCount));
                    holder.replyIcon.setContentDescription(commentLabel);
                    // The reply icon is always drawn dimmed.
                    holder.replyIcon.setAlpha(.2f);
                    holder.replyCount.setText(commentCount);
                }
            }
            if (showShare) {
                holder.shareButton.setVisibility(View.VISIBLE);
                holder.shareButton.setTag(feedItem);
                // The image container is stored under the R.id.view_post_image_text key.
                // onSharePost only proceeds when the view it gets has that id.
                holder.shareButton.setTag(R.id.view_post_image_text, holder.postImageContainer);
                holder.shareButton.setOnClickListener(this);
            } else {
                holder.shareButton.setVisibility(View.GONE);
            }
            String time = feedItem.data.get("TimeStampCreated");
            // The time was already turned into relative text by decodePostFields.
            if (StringUtils.isEmpty(time) || fragmentRef.get().dateFormat == null) {
                holder.timeText.setVisibility(View.GONE);
            } else {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(time);
            }
            GradientDrawable drawable = null;
            Drawable layoutDrawable = holder.detailLayout.getBackground();
            if (layoutDrawable instanceof GradientDrawable) {
                drawable = (GradientDrawable) layoutDrawable;
                // The detail card's outline is white by default. Only speaker posts switch it to
                // the overlay color below.
                drawable.setStroke(2, Color.WHITE);
            }
            // The badge on the avatar is hidden by default, and only speaker posts show it.
            holder.profileTypeIcon.setVisibility(View.GONE);
            // The icon drawables are created by PostLoadTask. The source name picks one, and an
            // empty or unknown source falls back to the message icon.
            if (StringUtils.isEmpty(postSource)) {
                holder.postTypeIcon.setImageDrawable(fragmentRef.get().messageIcon);
            } else {
                switch (postSource) {
                    case "facebook":
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().facebookIcon);
                        break;
                    case "instagram":
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().instagramIcon);
                        break;
                    case "twitter":
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().twitterIcon);
                        break;
                    case "speaker":
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().speakerIcon);
                        holder.profileTypeIcon.setVisibility(View.VISIBLE);
                        holder.profileTypeIcon.setImageDrawable(fragmentRef.get().speakerIcon);
                        if (drawable != null) {
                            drawable.setStroke(2, Localizer.getColor("actionImageOverlayColor"));
                        }
                        break;
                    case "organizer":
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().organizerIcon);
                        break;
                    case "attendee":
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().attendeeIcon);
                        break;
                    default:
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().messageIcon);
                        break;
                }
            }
            // A tap anywhere else on the row reaches the default branch of onClick and opens the
            // post detail.
            holder.itemView.setTag(feedItem);
            holder.itemView.setOnClickListener(this);

            holder.reportIcon.setTag(feedItem);
            holder.reportIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (fragmentRef.get() == null) return;
            if (!(v.getTag() instanceof FeedItem)) return;
            FeedItem feedItem = (FeedItem) v.getTag();
            int id = v.getId();
            switch (id) {
                // Tapping the post image opens the author's profile screen with that image, not
                // the post detail.
                case R.id.iv_post_image:
                    fragmentRef.get().openUserProfile(feedItem);
                    break;
                case R.id.ll_share:
                    if (fragmentRef.get().hasSession()) {
                        View postImageText = (View) v.getTag(R.id.view_post_image_text);
                        fragmentRef.get().onSharePost(feedItem, postImageText);
                    } else {
                        fragmentRef.get().showLoginRequired();
                    }
                    break;
                case R.id.tv_post_text:
                    fragmentRef.get().openPostDetail(feedItem, showShare);
                    break;
                case R.id.view_like:
                    if (!NetworkUtils.isOnline()) {
                        Toast.makeText(fragmentRef.get().getContext(), Localizer.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (fragmentRef.get().hasSession()) {
                        fragmentRef.get().likePost(v.getContext().getApplicationContext(), feedItem, new ActivityFeedRepository.ResultListener() {
                            @Override
                            public void onResult(Object original, Object updated) {
                                // The callback copies Like and LikeCount from the updated item
                                // into the original. The original is the same object held in
                                // posts, so the redraw shows the new state without reloading.
                                if (original == null || updated == null) return;

                                FeedItem up;
                                if (original instanceof FeedItem) {
                                    up = (FeedItem) original;
                                } else {
                                    up = null;
                                }

                                if (updated instanceof FeedItem) {
                                    FeedItem updateFeedItem = (FeedItem) updated;

                                    if (up != null && updateFeedItem != null) {
                                        up.data.put("Like", updateFeedItem.data.get("Like"));
                                        up.data.put("LikeCount", updateFeedItem.data.get("LikeCount"));
                                        notifyDataSetChanged();
                                    }
                                }
                            }

                        });
                    } else {
                        fragmentRef.get().showLoginRequired();
                    }
                    break;
                case R.id.view_reply:
                    if (fragmentRef.get().hasSession()) {
                        fragmentRef.get().openCommentScreen(feedItem);
                    } else {
                        fragmentRef.get().showLoginRequired();
                    }
                    break;
                case R.id.iv_report_abuse_post:

                    // The post is marked in the shared view model first. Then PostReporter files
                    // the report with the user id and module key.
                    fragmentRef.get().viewModel.markReported(feedItem);
                    PostReporter reporter = new PostReporter(fragmentRef.get().getActivity(), fragmentRef.get().viewModel.getUserId(), fragmentRef.get().moduleKey);
                    reporter.reportPost();

                    break;
                default:
                    fragmentRef.get().openPostDetail(feedItem, showShare);
                    break;
            }
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_activity_feed_post,
                    parent,
                    false
            );
            // Rows get the text color, image description and share label fixed when the adapter
            // was created.
            return new PostViewHolder(itemView, textColor, imageDescription, shareLabel);
        }

        @Override
        public int getItemCount() {
            if (fragmentRef.get() == null || fragmentRef.get().posts == null) return 0;
            return fragmentRef.get().posts.size();
        }
    }

    /**
     * Looks up every row view once. It applies the app fonts, the feed text color and content
     * descriptions that do not change between binds, so onBindViewHolder only sets per-post
     * values.
     */
    private static class PostViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView avatarImage;
        private TextView timeText, nameText, likeCount, replyCount, locationText;
        private MelvovioTextView postText;
        private ImageView likeIcon, replyIcon, shareIcon, postImage, postTypeIcon, profileTypeIcon, reportIcon;
        private View postImageContainer, likeButton, replyButton, shareButton;
        private LinearLayout detailLayout;
        private TextView avatarInitials;

        private PostViewHolder(View itemView, int defaultTextColor, String postImageDescription, String shareLabel) {
            super(itemView);
            detailLayout = itemView.findViewById(R.id.view_post_detail);
            avatarImage = itemView.findViewById(R.id.iv_profile_picture);
            avatarInitials = itemView.findViewById(R.id.tv_initial);
            nameText = itemView.findViewById(R.id.tv_name);
            postText = itemView.findViewById(R.id.tv_post_text);
            postImage = itemView.findViewById(R.id.iv_post_image);
            likeButton = itemView.findViewById(R.id.view_like);
            likeIcon = itemView.findViewById(R.id.iv_like);
            likeCount = itemView.findViewById(R.id.tv_like);
            replyButton = itemView.findViewById(R.id.view_reply);
            replyIcon = itemView.findViewById(R.id.iv_reply);
            replyCount = itemView.findViewById(R.id.tv_reply);
            shareIcon = itemView.findViewById(R.id.iv_share);
            postTypeIcon = itemView.findViewById(R.id.iv_post_type);
            timeText = itemView.findViewById(R.id.tv_post_time);
            profileTypeIcon = itemView.findViewById(R.id.iv_profile_post_type);
            locationText = itemView.findViewById(R.id.tv_location);
            postImageContainer = itemView.findViewById(R.id.view_post_image_text);
            shareButton = itemView.findViewById(R.id.ll_share);
            reportIcon = itemView.findViewById(R.id.iv_report_abuse_post);
            UiHelper.applyFontsRecursive((ViewGroup) itemView);
            avatarInitials.setTextColor(defaultTextColor);
            nameText.setTextColor(defaultTextColor);
            postText.setTextColor(defaultTextColor);
            likeCount.setTextColor(defaultTextColor);
            replyCount.setTextColor(defaultTextColor);
            timeText.setTextColor(defaultTextColor);
            locationText.setTextColor(defaultTextColor);
            avatarImage.setContentDescription(postImageDescription);
            postImage.setContentDescription(postImageDescription);
            postTypeIcon.setContentDescription(postImageDescription);
            shareIcon.setContentDescription(shareLabel);

            reportIcon.setContentDescription(postImageDescription);

        }
    }

    /**
     * Fetches one page of posts in the background and hands it to onPostsLoaded on the main
     * thread. On the way it sets the fragment's like and comment switches and builds the tinted
     * source icons. It holds the fragment weakly and does nothing once the fragment is gone. The
     * refresh flag decides whether the result replaces or extends posts.
     */
    private static class PostLoadTask extends AsyncTask<String, Void, List<FeedItem>> {
        private boolean includeOrganizer, includeSpeaker, includeAttendee, includeFacebook, includeTwitter;
        private WeakReference<ActivityFeedFragment2> fragmentRef;
        private boolean refresh;
        private String hashtag;
        private int pageIndex = 0;
        private String sortMode;
        private ProgressDialog progressDialog;
        private boolean showProgress, fetchAll;

        private PostLoadTask(ActivityFeedFragment2 fragment, int pageIndex,
                             String sortMode, boolean includeOrganizer, boolean includeSpeaker,
                             boolean includeAttendee, boolean includeFacebook, boolean includeTwitter,
                             boolean refresh, boolean showProgress, boolean fetchAll) {
            fragmentRef = new WeakReference<>(fragment);
            this.pageIndex = pageIndex;
            this.sortMode = sortMode;
            this.includeOrganizer = includeOrganizer;
            this.includeSpeaker = includeSpeaker;
            this.includeAttendee = includeAttendee;
            this.includeFacebook = includeFacebook;
            this.includeTwitter = includeTwitter;
            this.refresh = refresh;
            this.showProgress = showProgress;
            this.fetchAll = fetchAll;
        }

        /**
         * Used for hashtag loads. The source flags stay false and no progress dialog is shown.
         */
        public PostLoadTask(ActivityFeedFragment2 fragment, int pageIndex, String sortMode, String hashtag, boolean refresh, boolean fetchAll) {
            fragmentRef = new WeakReference<>(fragment);
            this.pageIndex = pageIndex;
            this.sortMode = sortMode;
            this.refresh = refresh;
            this.hashtag = hashtag;
            this.fetchAll = fetchAll;

        }

        @Override
        protected List<FeedItem> doInBackground(String... params) {
            if (fragmentRef.get() == null) return null;
            FeedItem settingsRow = DataStore.findItem(
                    "activityfeedsettings",
                    "eventid", EventSession.getInstance().getEventId()
            );
            // A missing setting counts as "0", which means enabled. Only the value "1" disables
            // likes or comments.
            String disableLikesValue = settingsRow.getOrDefault("disable_likes", "0");
            fragmentRef.get().likesDisabled = "1".equals(disableLikesValue);
            String disableCommentsValue = settingsRow.getOrDefault("disable_comments", "0");
            fragmentRef.get().commentsDisabled = "1".equals(disableCommentsValue);
            // The icons are tinted with the overlay color before any post is returned, so
            // PostAdapter has them when the list is refreshed.
            int postColor = Localizer.getColor("actionImageOverlayColor");
            fragmentRef.get().messageIcon = UiHelper.getTintedDrawable(fragmentRef.get().getContext(), R.drawable.icon_activity_message, postColor);
            fragmentRef.get().twitterIcon = UiHelper.getTintedDrawable(fragmentRef.get().getContext(), R.drawable.icon_activity_twitter, postColor);
            fragmentRef.get().facebookIcon = UiHelper.getTintedDrawable(fragmentRef.get().getContext(), R.drawable.icon_activity_facebook, postColor);
            fragmentRef.get().instagramIcon = UiHelper.getTintedDrawable(fragmentRef.get().getContext(), R.drawable.icon_activity_instagram, postColor);
            fragmentRef.get().speakerIcon = UiHelper.getTintedDrawable(fragmentRef.get().getContext(), R.drawable.ic_post_speaker, postColor);
            fragmentRef.get().attendeeIcon = UiHelper.getTintedDrawable(fragmentRef.get().getContext(), R.drawable.ic_post_attendee, postColor);
            fragmentRef.get().organizerIcon = UiHelper.getTintedDrawable(fragmentRef.get().getContext(), R.drawable.icon_activity_news, postColor);
            // An empty hashtag fetches topic posts with params[0] as the topic. Otherwise it
            // fetches hashtag posts. fetchPosts takes Twitter before Facebook. The page offset is
            // sent as a string.
            List<FeedItem> posts = StringUtils.isEmpty(hashtag) ? new ActivityFeedRepository().fetchPosts(fragmentRef.get().getContext(),
                    params[0], sortMode, String.valueOf(pageIndex), includeOrganizer, includeSpeaker, includeAttendee, includeTwitter, includeFacebook, fetchAll) : new ActivityFeedRepository()
                    .fetchHashtagPosts(fragmentRef.get().getContext(), sortMode, String.valueOf(pageIndex), hashtag, fetchAll);
            if (posts != null && !posts.isEmpty()) {
                // Decoding runs here, off the main thread. onPostsLoaded therefore gets
                // ready-to-show names, times and text.
                for (FeedItem feedItem : posts) {
                    fragmentRef.get().decodePostFields(feedItem);
                }
            }
            return posts;
        }

        /**
         * Lets startPostLoad and startHashtagLoad tell whether a request for the same offset is
         * already in hand.
         */
        public int getPageIndex() {
            return pageIndex;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown only for loads started with showProgress (sort and filter
            // changes). It is created on first use with a localized loading message.
            if (showProgress) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(fragmentRef.get().getContext());
                    progressDialog.setMessage(Localizer.getString("general_alert_message_loading"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected void onPostExecute(List<FeedItem> posts) {
            super.onPostExecute(posts);
            // If the fragment was collected, the result is dropped. Otherwise the dialog is closed
            // before the results are merged. A null result is passed on too, and onPostsLoaded
            // treats it as an empty page.
            if (fragmentRef.get() == null) return;
            if (showProgress) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }
            }
            fragmentRef.get().onPostsLoaded(posts, refresh);
        }

        @Override
        protected void onCancelled(List<FeedItem> feedItems) {
            // A cancelled load only closes its dialog. Its posts are never merged.
            super.onCancelled(feedItems);
            if (showProgress) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }
            }
        }
    }

}
