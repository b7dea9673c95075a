/*
 * Shows one activity-feed post and its comments. onCreate reads the post id and starts a
 * CommentsLoadTask. Off the main thread, that task reads the like and comment settings, can fetch
 * the post and hand it to bindPost through a progress update, and then fetches one page of
 * comments for showComments. Scrolling to the end of the list asks for the next page at an offset
 * equal to the number of comments already held, while the first load and pull-to-refresh start
 * again at offset 0. Like and comment actions change the shared post item and record the new
 * counts in three update fields, which onBackPressed returns to the calling activity as its
 * result.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ApiUrls;
import com.melvovio.app.utils.BrowserUtils;
import com.melvovio.app.utils.CredentialManager;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PermissionUtils;
import com.melvovio.app.utils.ScreenTracker;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TimeUtils;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioTextView;
import com.melvovio.app300000914.R;

import database.DataStore;
import localization.Localizer;
import session.SessionManager;
import viewmodel.PostActionViewModel;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click and refresh listener, so every view registered with `this` is
 * routed through the single onClick below, which picks the action by view id.
 */
public class PostDetailFragment extends BaseFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Used as the analytics category both for the detail-view event in onCreate and for the
     * picture event in openPostImage.
     */
    private static final String KEY_POST_ANALYTIC_DETAIL = "post";
    private PostActionViewModel viewModel;
    /**
     * Created in onCreate and set to UTC. bindPost and the comment adapter both parse
     * "TimeStampCreated" with it, and bindPost hides the time when it is still null.
     */
    private SimpleDateFormat dateFormat;

    /**
     * The only comments task in flight. loadComments replaces it, onDestroy clears it, and
     * onCancelled compares against it to decide whether a cancelled task may still touch the list.
     */
    private CommentsLoadTask commentsTask;
    private CommentAdapter adapter;
    /**
     * Start offset of the last page requested. loadNextPage sets it to the current comment count,
     * and onRefresh resets it to 0.
     */
    private int commentOffset = 0;
    /**
     * Scroll figures captured in onScrolled to test whether the last loaded row has come into
     * view.
     */
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;
    /**
     * Set when the user starts dragging and cleared as soon as a page load is triggered, so a
     * single drag asks for at most one extra page.
     */
    private boolean loadMorePending;

    private RoundedImageView profileImage;
    private TextView initialsText;
    private TextView nameText;
    private MelvovioTextView postText;
    private ImageView postImage;
    private View likeView;
    private ImageView likeIcon;
    private TextView likeCountText;
    private View replyView;
    private ImageView replyIcon;
    private TextView replyCountText;
    private TextView likeDetailText;
    private ImageView likeDetailIcon;
    private ImageView shareIcon;
    private View shareView;
    private ImageView postTypeIcon;
    private ImageView reportIcon;
    private TextView postTimeText;
    private TextView commentsLabel;
    private RecyclerView commentsList;
    private TextView locationText;
    private View postImageTextView;

    /**
     * Comes from the "KEY_EXTRA_DATA" argument. When it is empty, onCreate finishes the host
     * activity.
     */
    private String postId;
    private HashMap<String, String> mentionsMap;

    private int textColor;
    private boolean shareEnabled;
    /**
     * Both flags are written by CommentsLoadTask on its background thread before it publishes the
     * post, and are read by bindPost and bindLikes when they bind.
     */
    private boolean likesDisabled = false;
    private boolean commentsDisabled = false;
    /**
     * The item most recently bound by bindPost. It stays null until the first load delivers a
     * post, which is why most click paths check it first.
     */
    private FeedItem post;
    /**
     * Holds the item to share while the storage permission request is pending.
     * onRequestPermissionsResult consumes it and then clears it.
     */
    private FeedItem pendingPost;
    /**
     * These three stay empty until a like or a new comment changes the post here. onBackPressed
     * sends back only the ones that are non-empty.
     */
    private String likeCountUpdate;
    private String commentCountUpdate;
    private String likedByUserUpdate;
    /**
     * Created on the first non-empty batch in showComments and nulled in onDestroy. The adapter
     * reads it directly by position.
     */
    private List<FeedItem> comments;
    private ShareHelper.PostShareTask shareTask;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Requests the page after the comments already held without fetching the post again. For
     * example, with 20 comments it calls loadComments at offset 20, which is skipped if a task for
     * offset 20 is already running.
     */
    private void loadNextPage() {
        if (comments == null) {
            return;
        }
        commentOffset = comments.size();
        loadComments(false, false, commentOffset);
    }

    private boolean isLoggedIn(){
        return SessionManager.isLoggedIn(getContext());
    }

    /**
     * Text colours are applied once, when the holder is created, because the adapter passes the
     * same textColor to every holder. Links in the comment body are blue.
     */
    private static class CommentViewHolder extends RecyclerView.ViewHolder {

        private TextView timeText;
        private RoundedImageView avatarImage;
        private TextView initialsText;
        private TextView nameText;
        private TextView bodyText;
        private ImageView reportButton;
        public CommentViewHolder(View view, int textColor) {
            super(view);

            timeText = (TextView) view.findViewById(R.id.tv_comment_time);
            avatarImage = (RoundedImageView) view.findViewById(R.id.iv_comment_user_profile_picture);
            initialsText = (TextView) view.findViewById(R.id.tv_comment_user_initial);
            nameText = (TextView) view.findViewById(R.id.tv_comment_user_name);
            bodyText = (TextView) view.findViewById(R.id.tv_comment);
            reportButton = view.findViewById(R.id.image_view_show_report_dialog_comments);

            // Fonts are applied before the colours, so the colours set below are the final ones.
            UiHelper.applyFontsRecursive((ViewGroup) view);
            timeText.setTextColor(textColor);
            initialsText.setTextColor(textColor);
            nameText.setTextColor(textColor);
            bodyText.setTextColor(textColor);
            bodyText.setLinkTextColor(Color.BLUE);
        }
    }

    /**
     * Holds the fragment only through a weak reference and reads its comments list directly. Any
     * change to that list therefore needs a following notify, which showComments performs.
     */
    private static class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

        private WeakReference<PostDetailFragment> fragmentRef;
        private int textColor;

        private CommentAdapter(PostDetailFragment fragment, int textColor) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.layout_post_comment_item, parent, false);

            return new CommentViewHolder(view, textColor);
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, int position) {

            // If the fragment is gone, the holder keeps whatever it showed before.
            if (fragmentRef.get() == null) {
                return;
            }

            final FeedItem item = fragmentRef.get().comments.get(position);

            // "FirstName" and "name" are used as first and last name, the same keys bindPost uses
            // for the post author.
            String firstName = item.data.get("FirstName");
            String lastName = item.data.get("name");

            String profileImageUrl = item.data.get("imageurl");

            // With no image URL the avatar is hidden and the initials from the two names are shown
            // in its place.
            if (StringUtils.isEmpty(profileImageUrl)) {
                holder.avatarImage.setVisibility(View.GONE);
                holder.initialsText.setVisibility(View.VISIBLE);
                holder.initialsText.setText(StringUtils.getInitials(firstName, lastName));
            }
            else {
                holder.avatarImage.setVisibility(View.VISIBLE);
                holder.initialsText.setVisibility(View.GONE);
                if (fragmentRef.get() != null) {
                    ImageLoader.load(holder.avatarImage, profileImageUrl, R.drawable.icon_exhibitors);
                }
            }

            // For example, "Ann" and "Lee" give "Ann Lee", and "Ann" alone gives "Ann " with a
            // trailing space. When both are empty, "UserName" is used, and if that is empty too
            // the name stays blank.
            StringBuilder nameBuilder = new StringBuilder();
            if (!StringUtils.isEmpty(firstName)) {
                nameBuilder.append(firstName);
                nameBuilder.append(" ");
            }
            if (!StringUtils.isEmpty(lastName)) {
                nameBuilder.append(lastName);
            }

            if (StringUtils.isEmpty(nameBuilder.toString())) {
                String userName = item.getOrDefault("UserName", "");
                if (!StringUtils.isEmpty(userName)) {
                    nameBuilder.append(userName);
                }
            }

            holder.nameText.setText(nameBuilder);

            String postTextString = item.data.get("PostText");

            if (StringUtils.isEmpty(postTextString)) {
                holder.bodyText.setVisibility(View.GONE);
            }
            else {
                holder.bodyText.setVisibility(View.VISIBLE);
                // The body is cleaned first, and then setTextIfLongEnough is given both the view
                // and the cleaned text.
                String unReplacedPostText = StringUtils.cleanText(postTextString);

                holder.bodyText.setText(unReplacedPostText);
                UiHelper.setTextIfLongEnough(holder.bodyText, unReplacedPostText);
            }

            String timeCreated = item.data.get("TimeStampCreated");

            // The raw timestamp is shown first and replaced by a relative time only if it parses.
            // A parse failure hides the time, and the raw value stays if the fragment is gone.
            if (StringUtils.isEmpty(timeCreated)) {
                holder.timeText.setVisibility(View.GONE);
            }
            else {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(timeCreated);

                if (fragmentRef.get() != null) {
                    try {
                        Date date = fragmentRef.get().dateFormat.parse(timeCreated);
                        String formatted = TimeUtils.getTimeAgo(date.getTime());
                        holder.timeText.setVisibility(View.VISIBLE);
                        holder.timeText.setText(formatted);
                    } catch (ParseException e) {
                        holder.timeText.setVisibility(View.GONE);
                    }
                }
            }
            // Reporting a comment makes it the view model's selected post and then opens the same
            // ReportDialog that the post's own report icon opens.
            holder.reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragmentRef.get().viewModel.setSelectedPost(item);
                    new ReportDialog(fragmentRef.get().getActivity(), fragmentRef.get().viewModel.getReportUrl(), fragmentRef.get().reportListener).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reports zero rows while the fragment is gone or before any comments have been
            // loaded.
            if (fragmentRef.get() == null ) {
                return 0;
            }

            if (fragmentRef.get().comments == null) {
                return 0;
            }

            return fragmentRef.get().comments.size();
        }
    }

    /**
     * publishFirst makes the task fetch the post before the comments, and offset is where the
     * comment page starts. Results come back on the main thread through onProgressUpdate,
     * onPostExecute and onCancelled.
     */
    private static class CommentsLoadTask extends AsyncTask<String, FeedItem, List<FeedItem>> {

        private WeakReference<PostDetailFragment> fragmentRef;
        private boolean publishFirst;
        private int offset;

        private CommentsLoadTask(PostDetailFragment fragment, boolean publishFirst, int offset) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.publishFirst = publishFirst;
            this.offset = offset;
        }

        /**
         * Returns null when the fragment has already been collected. The post, when requested, is
         * published before the comments are fetched, so the header can show while the comments are
         * still loading.
         */
        @Override
        protected List<FeedItem> doInBackground(String... id) {

            if (fragmentRef.get() == null) {
                return null;
            }

            // The settings row is looked up by the current event id. A value of "1" disables likes
            // or comments, and any other value, or a missing key, leaves them enabled.
            FeedItem settings = DataStore.findItem("activityfeedsettings", "eventid", EventSession.getInstance().getEventId());
            String disableLike = settings.getOrDefault("disable_likes", "0");
            fragmentRef.get().likesDisabled = "1".equals(disableLike);

            String disableComment = settings.getOrDefault("disable_comments", "0");
            fragmentRef.get().commentsDisabled = "1".equals(disableComment);

            if (publishFirst) {
                FeedItem item = new ActivityFeedRepository().fetchPost(fragmentRef.get().getContext().getApplicationContext(), id[0]);
                publishProgress(item);
            }

            // Checked between the two fetches, so a task cancelled after the post arrives skips
            // the comment request and returns null.
            if (isCancelled()) {
                return null;
            }

            return new ActivityFeedRepository().fetchComments(fragmentRef.get().getContext().getApplicationContext(), id[0], String.valueOf(offset));
        }

        /**
         * loadComments compares this value with a new request to spot a duplicate page load.
         */
        public int getOffset() {
            return offset;
        }

        /**
         * A null post is only logged. The loading indicator then stays up, because only bindPost
         * hides it.
         */
        @Override
        protected void onProgressUpdate(FeedItem... values) {
            super.onProgressUpdate(values);
            if (fragmentRef.get() == null || values[0] == null) {
                Log.d("TC: ActivityFeedFragment", "Post Details UI Or Details not available");
                return;
            }

            fragmentRef.get().bindPost(values[0]);
        }

        @Override
        protected void onPostExecute(List<FeedItem> values) {
            super.onPostExecute(values);
            if (fragmentRef.get() == null) {
                Log.d("TC: ActivityFeedFragment", "Comments UI not available");
                return;
            }

            // A task started at offset 0 replaces the list, and any other offset appends. For
            // example, a refresh task clears the list and refills it with page one.
            fragmentRef.get().showComments(values, offset == 0);
        }

        /**
         * loadComments and onDestroy replace or clear commentsTask right after cancelling, so any
         * task they cancelled fails the identity check and stops here.
         */
        @Override
        protected void onCancelled(List<FeedItem> values) {
            super.onCancelled(values);
            if (fragmentRef.get() == null || fragmentRef.get().commentsTask != this) {
                Log.d("TC: ActivityFeedFragment", "Comments UI not available");
                return;
            }

            fragmentRef.get().showComments(values, true);
        }
    }

    /**
     * Runs after onCreate, so postId is already read when the screen is tracked.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ScreenTracker.trackScreen(this, ScreenTracker.getScreenName("103", "detail", postId));
    }

    /**
     * Reacts only to request code 0 returning RESULT_OK with both a "type" and a "KEY_EXTRA_DATA"
     * extra. Only the "KEY_COMMENT_SUCCESS" type appends the returned comment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0 && Activity.RESULT_OK == resultCode) {
            if (data == null) {
                return;
            }

            String type = data.getStringExtra("type");
            String comment = data.getStringExtra("KEY_EXTRA_DATA");

            if (StringUtils.isEmpty(type) || StringUtils.isEmpty(comment)) {
                return;
            }

            if ("KEY_COMMENT_SUCCESS".equals(type)) {
                appendComment(comment);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // postId defaults to "" when the argument is absent, and in that case the check below
        // finishes the activity.
        if (getArguments() != null) {
            postId = getArguments().getString("KEY_EXTRA_DATA", "");
            shareEnabled = getArguments().getBoolean("shareEnabled", false);
        }

        // Returning here skips the view model, the date format and the first load, so nothing else
        // is set up for an empty id.
        if (StringUtils.isEmpty(postId)) {
            Log.d("TC : ActivityFeedFragment", "Detail screen data not available");
            getActivity().finish();
            return;
        }
        Analytics.instance.trackEvent(KEY_POST_ANALYTIC_DETAIL, postId, "postDetail");

        // A retained instance keeps the running task, comments and post across configuration
        // changes, and onCreate does not run again for it, so the first load is not repeated.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // The view model is scoped to the activity, so the selected post set before reporting is
        // shared with whatever else in that activity uses PostActionViewModel.
        viewModel = ViewModelProviders.of(getActivity()).get(PostActionViewModel.class);
        // Timestamps are expected as year-month-day, a space, then hour:minute:second, and are
        // read as UTC before TimeUtils turns them into a relative time.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The first load cancels any running task, fetches the post as well as the comments, and
        // starts at offset 0.
        loadComments(true, true, commentOffset);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu id 77 must match the id checked in onOptionsItemSelected. The item exists only when
        // sharing was enabled through the arguments.
        if (shareEnabled) {
            MenuItem share =
                    menu.add(Menu.NONE, 77, Menu.NONE, Localizer.getString("general_action_share"));
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setIcon(UiHelper.getTintedDrawable(getActivity(), R.drawable.ic_holo_share, Localizer.getColor("navigationColor")));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only finds and styles views here. The post's data is filled in later by bindPost, once the
     * task publishes it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_post_detail, container, false);

        likeDetailText = view.findViewById(R.id.tv_like_detail);
        likeDetailIcon = view.findViewById(R.id.iv_like_detail);
        profileImage = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
        initialsText = (TextView) view.findViewById(R.id.tv_initial);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        postText = (MelvovioTextView) view.findViewById(R.id.tv_post_text);
        postImage = (ImageView) view.findViewById(R.id.iv_post_image);
        likeView = view.findViewById(R.id.view_like);
        likeIcon = (ImageView) view.findViewById(R.id.iv_like);
        likeCountText = (TextView) view.findViewById(R.id.tv_like);
        replyView = view.findViewById(R.id.view_reply);
        replyIcon = (ImageView) view.findViewById(R.id.iv_reply);
        replyCountText = (TextView) view.findViewById(R.id.tv_reply);
        shareIcon = view.findViewById(R.id.iv_share);
        shareView = view.findViewById(R.id.ll_share);
        postTypeIcon = (ImageView) view.findViewById(R.id.iv_post_type);
        reportIcon = view.findViewById(R.id.iv_report_abuse_post);
        postTimeText = (TextView) view.findViewById(R.id.tv_post_time);
        commentsLabel = (TextView) view.findViewById(R.id.tv_comments);
        commentsList = (RecyclerView) view.findViewById(R.id.rv_comments);
        locationText = (TextView) view.findViewById(R.id.tv_location);
        postImageTextView = view.findViewById(R.id.view_post_image_text);
        swipeRefresh = view.findViewById(R.id.view_swipe_refresh);
        // The mode codes enabled here are the same type codes the click listener below switches
        // on. MODE_MENTION is enabled later in bindPost, and only when the post has mentions.
        postText.setModeType(MelvovioTextView.MODE_LINK);
        postText.setModeType(MelvovioTextView.MODE_URL);
        postText.setModeType(MelvovioTextView.MODE_HASHTAG);
        postText.setClickListener(new MelvovioTextView.ClickListener() {
            @Override
            public void onTextClicked(Context context, int type, String text, int start, int end) {
                // An empty match shows the generic error toast instead of being routed.
                if (StringUtils.isEmpty(text)) {
                    Toast.makeText(
                            context,
                            Localizer.getString("general_alert_message_something_wrong"),
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }

                switch (type) {
                    case MelvovioTextView.MODE_HASHTAG:
                        // For a hashtag the first character of the trimmed match is dropped before
                        // routing. For example, a 5-character match passes its last 4 characters
                        // to openSource.
                        PostDetailFragment.this.openSource(text.trim().substring(1));
                        break;
                    case MelvovioTextView.MODE_URL:
                        PostDetailFragment.this.openUrl(text);
                        break;
                    case MelvovioTextView.MODE_LINK:
                        // Plain links open straight through BrowserUtils. URLs go through openUrl,
                        // which first checks for empty input and connectivity.
                        BrowserUtils.openLink(PostDetailFragment.this.getActivity(), text.trim());
                        break;
                    // Mentions pass their trimmed text and start offset, and onMentionClicked
                    // treats a negative start as an error.
                    case MelvovioTextView.MODE_MENTION:
                        PostDetailFragment.this.onMentionClicked(text.trim(), start);
                        break;
                }
            }
        });

        UiHelper.applyFontsRecursive((ViewGroup) view);

        // Stored in a field because the comment adapter is created later, in showComments, and
        // needs the same colour.
        textColor = Localizer.getColor("textcolor");
        initialsText.setTextColor(textColor);
        nameText.setTextColor(textColor);
        postText.setTextColor(textColor);
        likeCountText.setTextColor(textColor);
        replyCountText.setTextColor(textColor);
        postTimeText.setTextColor(textColor);
        commentsLabel.setTextColor(textColor);
        locationText.setTextColor(textColor);
        // The post image gets this listener here and again in bindPost whenever an image is shown.
        postImage.setOnClickListener(this);

        String imageDescription = Localizer.getString("general_label_image");
        profileImage.setContentDescription(imageDescription);
        postImage.setContentDescription(imageDescription);
        postTypeIcon.setContentDescription(imageDescription);
        shareIcon.setContentDescription(Localizer.getString("general_action_share"));
        reportIcon.setContentDescription(imageDescription);
        reportIcon.setOnClickListener(this);

        return view;
    }

    /**
     * Cancelling and nulling the task, then dropping the comments, makes the adapter report zero
     * rows afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (commentsTask != null) {
            commentsTask.cancel(true);
            commentsTask = null;
        }

        comments = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before a post has loaded, the share item does nothing. Afterwards it needs a logged-in
        // user, just like the share view in onClick.
        if (item.getItemId() == 77) {
            if (post == null) {
                return super.onOptionsItemSelected(item);
            }
            if (isLoggedIn()) {

                sharePostWithPermission(post);

            } else {
                showLoginRequired();
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * If the storage permission is still needed, the item is kept in pendingPost and the request
     * uses code 77, so sharing resumes in onRequestPermissionsResult. Otherwise it shares straight
     * away.
     */
    private void sharePostWithPermission(FeedItem item) {

        if (PermissionUtils.needsStoragePermission(getActivity())) {
            pendingPost = item;
            PermissionUtils.requestPermission(getActivity(), 77);
        }
        else {
            sharePost(item);
        }
    }

    /**
     * Only "picture" posts pass an image URL to the share task. Any earlier share task is
     * cancelled first, so only one runs at a time.
     */
    private void sharePost(FeedItem item) {

        Analytics.instance.trackEvent("share", "post", postId);

        String type = item.data.get("Type");
        String sharedImageUrl = "";

        if (!StringUtils.isEmpty(type) && "picture".equals(type)) {
            sharedImageUrl = item.data.get("PostImage");
        }

        if (shareTask != null) {
            shareTask.cancel(true);
            shareTask = null;
        }
        // The event id and the item's "PostId" fill the two placeholders of the cookie URL pattern
        // to form the link being shared.
        String postUrl = String.format(ApiUrls.getCookieUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s"),
                EventSession.getInstance().getEventId(), item.get("PostId"), "");

        shareTask = new ShareHelper.PostShareTask(this, postUrl, postImageTextView, item);
        shareTask.execute(sharedImageUrl);
    }

    /**
     * A null or empty batch changes nothing, even when reset is true. A refresh that returns no
     * comments therefore leaves the old list on screen.
     */
    private void showComments(List<FeedItem> items, boolean reset) {

        if (items == null || items.isEmpty()) {
            return;
        }

        // The comments label appears only once at least one comment has arrived.
        commentsLabel.setVisibility(View.VISIBLE);

        if (comments == null) {
            comments = new ArrayList<>();
        }

        if (reset) {
            comments.clear();
        }

        comments.addAll(items);

        // The first non-empty batch creates the layout manager, the adapter and the scroll
        // listener, and setAdapter shows the list. Later batches only notify the existing adapter.
        if (adapter == null) {
            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            commentsList.setLayoutManager(llm);
            commentsList.setNestedScrollingEnabled(false);
            adapter = new CommentAdapter(this, textColor);
            commentsList.setAdapter(adapter);
            commentsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // A drag arms the next page load, so scrolling that does not come from the
                    // user's drag cannot start a new page.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        loadMorePending = true;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only downward scrolls are checked. For example, with first visible row 15, 6
                    // rows on screen and 20 items, 15 + 6 >= 20 calls loadNextPage and disarms the
                    // trigger until the next drag.
                    if (dy > 0) {
                        firstVisibleItem = llm.findFirstVisibleItemPosition();
                        totalItemCount = llm.getItemCount();
                        visibleItemCount = llm.getChildCount();
                        if (loadMorePending && firstVisibleItem + visibleItemCount >= totalItemCount) {
                            loadMorePending = false;
                            loadNextPage();
                        }
                    }
                }
            });
        }
        else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the post header, text, mentions, image, location, like and reply views, and the source
     * icon. It does nothing if the item or getView() is null.
     */
    private void bindPost(FeedItem item) {

        if (item == null || getView() == null) {
            return;
        }

        // Shows the content area and hides the progress bar, which stays up until a post arrives.
        getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);

        // Stored for the click handlers, the social routes and appendComment, which all read the
        // current post from this field.
        post = item;
        String type;
        String sharedImageUrl = "";
        String firstName = item.data.get("FirstName");
        String lastName = item.data.get("name");

        // "Mentions" holds a JSON array of objects with "FirstName", "name" and "id" fields.
        String mentions = item.data.get("Mentions");

        if (!StringUtils.isEmpty(mentions)) {
            // Malformed JSON leaves mention mode unset. Entries parsed before the failure stay in
            // mentionsMap.
            try {
                JSONArray array = new JSONArray(mentions);

                int length = array.length();

                if (length > 0) {
                    mentionsMap = new HashMap<>(length);
                    ArrayList<String> mentionsList = new ArrayList<>(length);
                    JSONObject jObject;
                    StringBuilder nameBuilder;
                    String mentionID;

                    // Each token starts with "@" and joins the names with "_", and spaces are then
                    // replaced with "_". For example, FirstName "Ann" and name "Mary Lee" give
                    // "@Ann_Mary_Lee", and name "Lee" alone gives "@Lee". A repeated token keeps
                    // the id of its last occurrence.
                    for (int i = 0; i < length; i++) {

                        jObject = array.getJSONObject(i);

                        nameBuilder = new StringBuilder();
                        mentionID = jObject.optString("FirstName");
                        if (!StringUtils.isEmpty(mentionID)) {
                            nameBuilder.append("@");
                            nameBuilder.append(mentionID);
                        }

                        mentionID = jObject.optString("name");
                        if (!StringUtils.isEmpty(mentionID)) {
                            if (StringUtils.isEmpty(nameBuilder.toString())) {
                                nameBuilder.append("@");
                            }
                            else {
                                nameBuilder.append("_");
                            }

                            nameBuilder.append(mentionID);
                        }

                        mentionID = nameBuilder
                                .toString()
                                .replaceAll(" ", "_");

                        mentionsList.add(mentionID);
                        mentionsMap.put(mentionID, jObject.optString("id"));
                    }

                    // The token list becomes the text view's custom pattern, so exactly these
                    // strings are matched as clickable mentions.
                    if (!mentionsList.isEmpty()) {
                        postText.setModeType(MelvovioTextView.MODE_MENTION);
                        postText.setCustomPattern(mentionsList);
                    }
                }
            } catch (JSONException e) {
            }
        }

        String imageUrl = item.data.get("imageurl");
        if (StringUtils.isEmpty(imageUrl)) {
            profileImage.setVisibility(View.GONE);
            initialsText.setVisibility(View.VISIBLE);
            initialsText.setText(StringUtils.getInitials(firstName, lastName));
        }
        else {
            profileImage.setVisibility(View.VISIBLE);
            initialsText.setVisibility(View.GONE);
            ImageLoader.load(profileImage, imageUrl, R.drawable.icon_exhibitors);
        }

        // The profile row and the name both route to onProfileClicked through onClick, which reads
        // the post field rather than the tag.
        View v = getView().findViewById(R.id.ll_profile_picture);
        v.setOnClickListener(this);
        v.setTag(item);

        StringBuilder nameBuilder = new StringBuilder();
        if (!StringUtils.isEmpty(firstName)) {
            nameBuilder.append(firstName);
            nameBuilder.append(" ");
        }
        if (!StringUtils.isEmpty(lastName)) {
            nameBuilder.append(lastName);
        }

        // Falls back to "UserName" only when both name parts are empty, the same rule the comment
        // rows use.
        if (StringUtils.isEmpty(nameBuilder.toString())) {
            String userName = item.getOrDefault("UserName", "");
            if (!StringUtils.isEmpty(userName)) {
                nameBuilder.append(userName);
            }
        }

        nameText.setText(nameBuilder);
        nameText.setOnClickListener(this);
        nameText.setTag(item);

        String postTextString = item.data.get("PostText");

        if (StringUtils.isEmpty(postTextString)) {
            postText.setVisibility(View.GONE);
        }
        else {
            postText.setVisibility(View.VISIBLE);
            String unReplacedPostText = StringUtils.cleanText(postTextString);

            // After cleaning, the HTML entity &#39; is turned into an apostrophe before the text
            // is set.
            if (unReplacedPostText.contains("&#39;")) {
                unReplacedPostText = unReplacedPostText.replace("&#39;", "'");
            }
            postText.setText(unReplacedPostText);
        }

        // An image is shown only for posts whose "Type" is "picture" and whose "PostImage" is
        // non-empty.
        type = item.data.get("Type");
        if (!StringUtils.isEmpty(type) && "picture".equals(type)) {
            sharedImageUrl = item.data.get("PostImage");
        }

        if (StringUtils.isEmpty(sharedImageUrl)) {
            postImage.setVisibility(View.GONE);
        }
        else {
            // The target size is the screen width in pixels minus UiHelper.dpToPx(40), and it is
            // used for both sides when the image is resized.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int size = metrics.widthPixels - UiHelper.dpToPx(40);
            postImage.setVisibility(View.VISIBLE);

            String widthString = item.data.get("width");
            String heightString = item.data.get("height");
            int width = 0;
            int height = 0;

            // Landscape sizes load as they are, while portrait or square sizes load resized to
            // size by size. For example, 800x600 loads as is and 600x800 is resized. A parse
            // failure leaves both values at 0, so the image loads as is.
            if (!StringUtils.isEmpty(widthString) && !StringUtils.isEmpty(heightString)) {
                try {
                    width = Integer.parseInt(widthString);
                    height = Integer.parseInt(heightString);
                } catch (NumberFormatException e) {
                    width = 0;
                }

                if (width == 0 && height == 0) {
                    ImageLoader.load(postImage, sharedImageUrl);
                }
                else if (width > height) {
                    ImageLoader.load(postImage, sharedImageUrl);
                }
                else {
                    ImageLoader.loadResized(postImage, sharedImageUrl, size, size);
                }
            }
            else {
                ImageLoader.load(postImage, sharedImageUrl);
            }

            postImage.setTag(item);
            postImage.setOnClickListener(this);
        }

        // The location is URL-decoded as UTF-8. If decoding fails, the raw value is shown instead.
        String location = item.getOrDefault("Location", "");
        if (StringUtils.isEmpty(location)) {
            locationText.setVisibility(View.GONE);
        }
        else {
            try {
                location = URLDecoder.decode(location, "UTF-8");
            } catch (Exception e) {
            }
            locationText.setVisibility(View.VISIBLE);
            locationText.setText(location);
        }

        // Likes are bound through the same method that refreshes them after a like, so both paths
        // show the same thing.
        bindLikes(item);

        String sourceType = item.getOrDefault("SourceType", "");

        // Replies are hidden when comments are disabled or "ReplyCount" is missing. Posts from the
        // social sources show the count but are not clickable.
        if (commentsDisabled) {
            replyView.setVisibility(View.GONE);
        }
        else {
            String commentCount =  item.data.get("ReplyCount");
            if (StringUtils.isEmpty(commentCount)) {
                replyView.setVisibility(View.GONE);
            }
            else {
                replyView.setVisibility(View.VISIBLE);
                switch (sourceType) {
                    case "twitter":
                    case "instagram":
                    case "facebook":
                        replyView.setEnabled(false);
                        replyView.setOnClickListener(null);
                        break;
                    default:
                        replyView.setEnabled(true);
                        replyView.setOnClickListener(this);
                        break;
                }
                replyView.setTag(item);
                replyIcon.setAlpha(0.2f);
                replyCountText.setText(commentCount);
                replyView.setContentDescription(String.format(Localizer.getString("activityfeed_message_users_commented"), commentCount));
                replyIcon.setContentDescription(Localizer.getString("activityfeed_action_comment"));

            }
        }

        // Whether the share view shows follows the shareEnabled argument, the same flag that
        // controls the menu item.
        if (shareEnabled) {
            shareView.setVisibility(View.VISIBLE);
            shareView.setTag(item);
            shareView.setOnClickListener(this);
        }
        else {
            shareView.setVisibility(View.GONE);
        }

        // The post time follows the same parse rule as the comment rows: relative time on success,
        // hidden on failure or when dateFormat is null.
        String timeCreated = item.data.get("TimeStampCreated");

        if (StringUtils.isEmpty(timeCreated) || dateFormat == null) {
            postTimeText.setVisibility(View.GONE);
        }
        else {

            try {
                Date date = dateFormat.parse(timeCreated);
                String formatted = TimeUtils.getTimeAgo(date.getTime());
                postTimeText.setVisibility(View.VISIBLE);
                postTimeText.setText(formatted);
            } catch (ParseException e) {
                postTimeText.setVisibility(View.GONE);
            }
        }

        // Every icon is tinted with the overlay colour. The three social sources also reveal the
        // open-on-social bar.
        int color = Localizer.getColor("actionImageOverlayColor");

        if (StringUtils.isEmpty(sourceType)) {
            postTypeIcon.setImageDrawable(UiHelper.getTintedDrawable(getContext(), R.drawable.icon_activity_message, color));
        }
        else {
            switch (sourceType) {
                case "twitter":
                    postTypeIcon.setImageDrawable(UiHelper.getTintedDrawable(getContext(), R.drawable.icon_activity_twitter, color));
                    showSocialBar(sourceType);
                    break;
                case "facebook":
                    postTypeIcon.setImageDrawable(UiHelper.getTintedDrawable(getContext(), R.drawable.icon_activity_facebook, color));
                    showSocialBar(sourceType);
                    break;
                case "instagram":
                    postTypeIcon.setImageDrawable(UiHelper.getTintedDrawable(getContext(), R.drawable.icon_activity_instagram, color));
                    showSocialBar(sourceType);
                    break;
                case "organizer":
                    postTypeIcon.setImageDrawable(UiHelper.getTintedDrawable(getContext(), R.drawable.icon_activity_news, color));
                    break;
                case "attendee":
                    postTypeIcon.setImageDrawable(UiHelper.getTintedDrawable(getContext(), R.drawable.ic_post_attendee, color));
                    break;
                case "speaker":
                    postTypeIcon.setImageDrawable(UiHelper.getTintedDrawable(getContext(), R.drawable.ic_post_speaker, color));
                    break;
                default:
                    postTypeIcon.setImageDrawable(UiHelper.getTintedDrawable(getContext(), R.drawable.icon_activity_message, color));
                    break;
            }
        }
    }

    /**
     * Opens the profile screen with the author's names and avatar. When both names are empty,
     * "UserName" is sent as the first name. The image URL extra is added only for "picture" posts.
     */
    private void openPostImage(FeedItem post) {
        Analytics.instance.trackEvent("showpicture", KEY_POST_ANALYTIC_DETAIL, postId);

        String firstName = post.data.get("FirstName");
        String lastName = post.data.get("name");
        String imageUrl;

        if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
            firstName = post.getOrDefault("UserName", "");
        }

        String type = post.data.get("Type");
        imageUrl = "";

        if (!StringUtils.isEmpty(type) && "picture".equals(type)) {
            imageUrl = post.data.get("PostImage");
        }

        Intent intent = new Intent();
        intent.putExtra("KEY_FIRST_NAME", firstName);
        intent.putExtra("KEY_LAST_NAME", lastName);
        intent.putExtra("KEY_PROFILE_URL", post.data.get("imageurl"));
        if (!StringUtils.isEmpty(imageUrl)) {
            intent.putExtra("KEY_IMAGE_URL", imageUrl);
        }
        ActivityNavigator.openScreen(getActivity(), intent, ActivityNavigator.PROFILE, " ", ActivityNavigator.ActivityType.Activity, true);
    }

    /**
     * Opens the liked-by list with type 1 and the post id as "KEY_EXTRA_DATA".
     */
    private void openLikedBy(String postId) {
        Intent intent = new Intent();
        intent.putExtra("type", 1);
        intent.putExtra("KEY_EXTRA_DATA", postId);
        ActivityNavigator.openScreen(getActivity(), intent, ActivityNavigator.SCREEN_LIKED_BY, Localizer.getString("activityfeed_title_likedby") , ActivityNavigator.ActivityType.Activity, true);
    }

    /**
     * Receives a hashtag with its first character already removed. Posts with no source type, or
     * an unlisted one, open the in-app hashtag feed. Twitter opens its hashtag page, and facebook
     * opens the post itself.
     */
    private void openSource(String data) {
        if (StringUtils.isEmpty(data)) {
            Toast.makeText(
                    getContext(),
                    Localizer.getString("general_alert_message_something_wrong"),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // The connectivity check here covers every route from a hashtag, including the in-app
        // feed.
        if (!NetworkUtils.isOnline()) {
            Toast.makeText(
                    getContext(),
                    Localizer.getString("checkin_label_no_internet"),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        String sourceType = post.data.get("SourceType");

        if (StringUtils.isEmpty(sourceType)) {
            openHashtag(data);
        }
        else {
            switch (sourceType) {
                case "facebook":
                    openFacebookPostFromId(data);
                    break;
                case "twitter":
                    openTwitterHashtag(data);
                    break;
                default:
                    openHashtag(data);
                    break;
            }
        }
    }

    /**
     * Posts from facebook and twitter open the original post online after a connectivity check.
     * Every other source opens the in-app attendee detail with no connectivity check.
     */
    private void onMentionClicked(String data, int start) {
        if (StringUtils.isEmpty(data) || start < 0) {
            Toast.makeText(
                    getContext(),
                    Localizer.getString("general_alert_message_something_wrong"),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        String sourceType = post.data.get("SourceType");

        if (StringUtils.isEmpty(sourceType)) {
            openMentionDetail(data, start);
        }
        else {
            switch (sourceType) {
                case "facebook":
                    if (!NetworkUtils.isOnline()) {
                        Toast.makeText(
                                getContext(),
                                Localizer.getString("checkin_label_no_internet"),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    openFacebookPostFromId(data);
                    break;
                case "twitter":
                    if (!NetworkUtils.isOnline()) {
                        Toast.makeText(
                                getContext(),
                                Localizer.getString("checkin_label_no_internet"),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    openTwitterStatusFromPost(data);
                    break;
                default:
                    openMentionDetail(data, start);
                    break;
            }
        }
    }

    /**
     * The clicked text must match a token built in bindPost exactly, or the generic error toast is
     * shown.
     */
    private void openMentionDetail(String data, int index) {

        String id = mentionsMap != null ? mentionsMap.get(data) : null;

        if (StringUtils.isEmpty(id)) {
            Toast.makeText(
                    getContext(),
                    Localizer.getString("general_alert_message_something_wrong"),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // A user who is not logged in is stopped here only when the login mode is "loginenabled".
        // Other login modes still open the attendee screen.
        if (!SessionManager.isLoggedIn(getContext())) {
            if (SessionManager.getLoginMode(getContext()).equals("loginenabled")) {
                Log.d("Leaderboard", "No permission for details");
                return;
            }
        }
        Intent intent = new Intent();
        intent.putExtra("id", id);
        ActivityNavigator.openScreen(getActivity(), intent, ActivityNavigator.SCREEN_ATTENDEE, Localizer.getString("attendee_title_detail"));
    }

    /**
     * Opens the in-app feed screen, marking it as a hashtag source with the tag text in
     * "KEY_EXTRA_DATA".
     */
    private void openHashtag(String data) {
        Intent intent = new Intent();
        intent.putExtra("type", "KEY_SOURCE_HASHTAG");
        intent.putExtra("KEY_EXTRA_DATA", data);
        ActivityNavigator.openScreen(
                getActivity(),
                intent,
                ActivityFeedFragment2.class.getCanonicalName(),
                Localizer.getString("attendee_title_detail"),
                ActivityNavigator.ActivityType.Activity,
                true
        );

    }

    /**
     * The tag text is appended to the hashtag page URL. Both branches then open it through
     * openUrl, which repeats the empty and connectivity checks.
     */
    private void openTwitterHashtag(String data) {
        String url = "https://twitter.com/hashtag/" + data;
        if (isAppInstalled(getContext().getApplicationContext(), "com.twitter.android")) {
            CredentialManager.ShareTrackerPrefs.setLinkClicked(getContext(), Boolean.TRUE);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.twitter.android");
            intent.setData(Uri.parse(url));
            openUrl(url);
        }
        else {
            openUrl(url);
        }
    }

    /**
     * Uses the post's own "PostId" and ignores the clicked text. For example, "12_34" splits into
     * "12" and "34" for openFacebookPost, and an empty id opens nothing.
     */
    private void openFacebookPostFromId(String data) {
        String postId = post.data.get("PostId");
        if (StringUtils.isEmpty(postId)) {
            return;
        }
        final String[] ids = postId.split("_");
        openFacebookPost(ids);
    }

    /**
     * Builds the status link from the post's "UserName" and "PostId", not from the clicked text.
     */
    private void openTwitterStatusFromPost(String data) {
        String postId = post.data.get("PostId");
        openTwitterStatus(post.data.get("UserName"), postId);
    }

    /**
     * Shows an error toast for an empty URL and a no-internet toast when offline. Otherwise the
     * trimmed URL goes to BrowserUtils with this fragment.
     */
    private void openUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            Toast.makeText(
                    getContext(),
                    Localizer.getString("general_alert_message_something_wrong"),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (!NetworkUtils.isOnline()) {
            Toast.makeText(
                    getContext(),
                    Localizer.getString("checkin_label_no_internet"),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        BrowserUtils.openUrl(this, url.trim(), "");
    }

    /**
     * Needs at least two parts: the first is the page and the second is the post. For example,
     * "12_34_56" uses only "12" and "34".
     */
    private void openFacebookPost(String[] ids) {
        if (ids == null || 2 > ids.length) {
            return;
        }
        String facebookUrl = String.format(
                "https://www.facebook.com/%1$s/posts/%2$s",
                ids[0],
                ids[1]
        );

        if (isAppInstalled(getContext().getApplicationContext(), "com.facebook.katana")) {
            CredentialManager.ShareTrackerPrefs.setLinkClicked(getContext(), Boolean.TRUE);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.facebook.katana");
            intent.setData(Uri.parse(facebookUrl));
            openUrl(facebookUrl);
        }
        else {
            openUrl(facebookUrl);
        }
    }

    /**
     * Opens nothing unless both the user name and the status id are non-empty.
     */
    private void openTwitterStatus(String userName, String statusId) {
        if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(statusId)) {
            return;
        }

        String twitterUrl = String.format(
                "https://twitter.com/%1$s/status/%2$s",
                userName,
                statusId
        );

        if (isAppInstalled(getContext().getApplicationContext(), "com.twitter.android")) {
            CredentialManager.ShareTrackerPrefs.setLinkClicked(getContext(), Boolean.TRUE);
            Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
            twitterIntent.setPackage("com.twitter.android");
            twitterIntent.setData(Uri.parse(twitterUrl));
            openUrl(twitterUrl);
        }
        else {
            openUrl(twitterUrl);
        }
    }

    /**
     * Handles taps on the social bar. Facebook and twitter posts open the original online, and
     * instagram has no action.
     */
    private void onSocialClicked(FeedItem post) {
        String sourceType = post.data.get("SourceType");

        switch (sourceType) {
            case "facebook":
                openFacebookPostFromId("");
                break;
            case "twitter":
                openTwitterStatusFromPost("");
                break;
            case "instagram":
                break;
        }
    }

    /**
     * Reveals the social bar and gives it the source's brand colour, label and icon. Only the
     * three social sources change the bar's look.
     */
    private void showSocialBar(String sourceType) {
        
        if (getView() == null) {
            return;
        }

        View v = getView().findViewById(R.id.view_on_social);
        v.setVisibility(View.VISIBLE);
        TextView text = (TextView) v.findViewById(R.id.tv_social);
        ImageView icon = (ImageView) v.findViewById(R.id.iv_social);
        v.setOnClickListener(this);

        switch (sourceType) {
            case "twitter":
                v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.twitter));
                text.setText(Localizer.getString("news_action_open_twitter"));
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_share_twitter));
                break;
            case "facebook":
                v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.facebook));
                text.setText(Localizer.getString("news_action_open_facebook"));
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_share_facebook));
                break;
            case "instagram":
                v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.instagram));
                text.setText(Localizer.getString("news_action_open_instagram"));
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_share_instagram));
                break;
        }
    }

    /**
     * Needs a loaded post with a numeric "ReplyCount". For example, "4" becomes "5", the new
     * comment is appended to the list, and "5" is stored for onBackPressed. A missing or
     * non-numeric count skips the append as well.
     */
    private void appendComment(String comment) {

        if (post == null) {
            return;
        }

        String commentCount = post.data.get("ReplyCount");
        int count;

        if (StringUtils.isEmpty(commentCount)) {
            return;
        }

        try {
            count = Integer.parseInt(commentCount);
            count++;
            post.data.put("ReplyCount", String.valueOf(count));
            replyCountText.setText(String.valueOf(count));
            replyIcon.setAlpha(0.2f);

            FeedItem item = new ActivityFeedRepository().buildComment(comment);

            List<FeedItem> items = new ArrayList<>();
            items.add(item);
            showComments(items, false);
            commentCountUpdate = post.data.get("ReplyCount");
        } catch (NumberFormatException e) {
        }

    }

    /**
     * The repository call runs on a new thread instead of the caller's, and the listener is handed
     * to sendLike.
     */
    private void likePostAsync(final Context ctx, final FeedItem target, final ActivityFeedRepository.ResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new ActivityFeedRepository().sendLike(ctx, target, listener);
            }
        }).start();
    }

    /**
     * Shows a toast when offline. Otherwise the like is sent, and the callback copies "Like",
     * "LikeCount" and "LastLike" into the returned item before rebinding the like views.
     */
    private void toggleLike(FeedItem post) {

        if (!NetworkUtils.isOnline()) {
            Toast.makeText(
                    getContext(),
                    Localizer.getString("checkin_label_no_internet"),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        likePostAsync(getContext().getApplicationContext(), post, new ActivityFeedRepository.ResultListener() {
            @Override
            public void onResult(Object item, Object result) {
                if (item == null || result == null) {
                    return;
                }

                // Both callback values must be FeedItems. Anything else is ignored, and the views
                // and update fields stay as they were.
                FeedItem target = null;
                if (item instanceof  FeedItem) {
                    target = (FeedItem) item;
                }

                FeedItem update = null;
                if (result instanceof FeedItem) {
                    update = (FeedItem) result;
                }

                if (target == null || update == null) {
                    return;
                }
                target.data.put("Like", update.data.get("Like"));
                target.data.put("LikeCount", update.data.get("LikeCount"));
                target.data.put("LastLike", update.data.get("LastLike"));
                // Recorded so that onBackPressed can return the new like state and count to the
                // caller.
                likedByUserUpdate = update.data.get("Like");
                likeCountUpdate = update.data.get("LikeCount");
                bindLikes(target);
            }
        });
    }

    private boolean isAppInstalled(Context context, String packageName) {
        // Native app redirection is disabled, so links always open in the browser.
        return false;
    }

    /**
     * Only attendee and speaker posts that carry a "RegistrantId" open a profile. Every other
     * source does nothing.
     */
    private void onProfileClicked(FeedItem item) {
        String sourceType = item.data.get("SourceType");

        if (StringUtils.isEmpty(sourceType)) {
            return;
        }

        switch (sourceType) {
            case "attendee":
            case "speaker":
                String registrantId  = item.data.get("RegistrantId");
                if (StringUtils.isEmpty(registrantId)) {
                    return;
                }
                openAttendee(registrantId);
                break;
            default:
                break;
        }
    }

    private void openAttendee(String id) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        ActivityNavigator.openScreen(getActivity(), intent, ActivityNavigator.SCREEN_ATTENDEE, Localizer.getString("attendee_title_detail"));
    }

    /**
     * The like row shows only when likes are enabled and "LikeCount" is non-empty, and social
     * sources cannot be tapped. The icon is full for "1", dimmed for "0" or a missing count, and
     * left as it was for any other value.
     */
    private void bindLikes(FeedItem item) {
        String sourceType = item.getOrDefault("SourceType", "");
        if (likesDisabled) {
            likeView.setVisibility(View.GONE);
        }
        else {
            String likeCount =  item.data.get("LikeCount");
            if (StringUtils.isEmpty(likeCount)) {
                likeView.setVisibility(View.GONE);
            }
            else {
                likeView.setVisibility(View.VISIBLE);
                switch (sourceType) {
                    case "twitter":
                    case "instagram":
                    case "facebook":
                        likeView.setEnabled(false);
                        likeView.setOnClickListener(null);
                        break;
                    default:
                        likeView.setEnabled(true);
                        likeView.setOnClickListener(this);
                        break;
                }
                likeView.setTag(item);
                likeCountText.setText(likeCount);
                likeView.setContentDescription(String.format(Localizer.getString("activityfeed_message_users_liked"), likeCount));
                likeIcon.setContentDescription(Localizer.getString("general_action_like"));
            }

            String liked = item.data.get("Like");
            likeView.setVisibility(StringUtils.isEmpty(likeCount) ? View.GONE : View.VISIBLE);

            if (StringUtils.isEmpty(likeCount) || "0".equals(liked)) {
                likeIcon.setAlpha(0.2f);
            }
            else if ("1".equals(liked)) {
                likeIcon.setAlpha(1.f);
            }

             if (getView() == null) {
                 return;
             }

            // With no count, both the like detail line and its separator are hidden.
            if (StringUtils.isEmpty(likeCount)) {
                getView().findViewById(R.id.view_detail).setVisibility(View.GONE);
                getView().findViewById(R.id.view_detail_separator).setVisibility(View.GONE);
                return;
            }

            String lastLike = item.data.get("LastLike");
            int count = 0;

            try {
                // A non-numeric count becomes 0, which hides the detail line.
                count = Integer.valueOf(likeCount);
            } catch (NumberFormatException e) {
            }

            // For example, a count of 5 with "LastLike" "Sam" shows "Sam", the localized "and", 4,
            // then the localized "others". A count of 1 shows only the name.
            if (count > 0 && !StringUtils.isEmpty(lastLike)) {
                getView().findViewById(R.id.view_detail).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.view_detail_separator).setVisibility(View.VISIBLE);

                StringBuilder builder = new StringBuilder();
                builder.append(lastLike);

                int others = count - 1;

                if (others > 0) {
                    builder.append(" ");
                    builder.append(Localizer.getString("activityfeed_label_and"));
                    builder.append(" ");
                    builder.append(others);
                    builder.append(" ");
                    builder.append(Localizer.getString("activityfeed_label_others"));
                }

                likeDetailText.setText(builder.toString());
                likeDetailText.setOnClickListener(this);
            }
            else {
                getView().findViewById(R.id.view_detail).setVisibility(View.GONE);
                getView().findViewById(R.id.view_detail_separator).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Code 77 matches the request in sharePostWithPermission. If the permission is granted the
     * pending item is shared, and if it is denied the share is dropped. pendingPost is cleared
     * either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 77) {

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                sharePost(pendingPost);
            }

            pendingPost = null;
        }
    }

    /**
     * Colours the like detail line and its icon, and hooks pull-to-refresh to onRefresh.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(Color.parseColor("#eeeeee"));

        int color = Localizer.getColor("actionImageOverlayColor");

        likeDetailText.setTextColor(color);

        likeDetailIcon.setImageDrawable(UiHelper.getTintedDrawable(getContext(), R.drawable.liked, color));

        swipeRefresh.setOnRefreshListener(this);
    }

    /**
     * Like, reply and share require a logged-in user and otherwise show the login prompt. The
     * profile and name views share one case.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.ll_profile_picture:
            case R.id.tv_name:
                if (post == null) {
                    return;
                }
                onProfileClicked(post);
                break;
            case R.id.view_like:
                if (post == null) {
                    return;
                }

                if (isLoggedIn()) {

                    toggleLike(post);

                }
                else {
                    showLoginRequired();
                }

                break;
            case R.id.view_reply:
                if (post == null) {
                    return;
                }

                if (isLoggedIn()) {

                    openCommentScreen(post);

                }
                else {
                    showLoginRequired();
                }

                break;
            case R.id.view_on_social:
                onSocialClicked(post);
                break;
            case R.id.iv_post_image:
                openPostImage(post);
                break;
            // The post is made the view model's selected item before the dialog is built from the
            // view model's report URL and reportListener.
            case R.id.iv_report_abuse_post:

                viewModel.setSelectedPost(post);
                new ReportDialog(getActivity(), viewModel.getReportUrl(), reportListener).show();

                break;
            case R.id.ll_share:
                if (post == null) {
                    return;
                }

                if (isLoggedIn()) {
                    sharePostWithPermission(post);
                } else {
                    showLoginRequired();
                }

                break;
            case R.id.tv_like_detail:
                if (post == null) {
                    return;
                }
                openLikedBy(post.data.get("PostId"));
                break;
            default:
                break;
        }
    }

    /**
     * With cancel set, any running task is replaced. Otherwise a task for the same offset is kept
     * and the call is skipped, and a task for another offset is cancelled. For example, two scroll
     * triggers at offset 20 start only one load.
     */
    private void loadComments(boolean cancel, boolean withPost, int offset) {
        if (commentsTask != null) {
            if (cancel || offset != commentsTask.getOffset()) {
                commentsTask.cancel(true);
                commentsTask = null;
            }
            else {
                Log.d("TC : ActivityFeedFragment", "Skipping ");
                return;
            }
        }

        // The task is stored before it starts, so onCancelled and later calls can compare against
        // it.
        commentsTask = new CommentsLoadTask(this, withPost, offset);
        commentsTask.execute(postId);
    }

    /**
     * Opens the post screen with a screen type and the post id. Opening the comment screen uses
     * type 1.
     */
    private void openPostScreen(int screenType, String title, String postId) {
        Intent intent = new Intent();
        intent.putExtra("KEY_SCREEN_TYPE", screenType);
        intent.putExtra("KEY_EXTRA_DATA", postId);

        ActivityNavigator.openScreen(
                getActivity(),
                intent,
                ActivityNavigator.POST_SCREEN,
                title,
                ActivityNavigator.ActivityType.Activity,
                true
        );
    }

    private void openCommentScreen(FeedItem post) {
        openPostScreen(1, Localizer.getString("activityfeed_action_comment"), post.data.get("PostId"));
    }

    /**
     * When nothing changed, back behaves as usual. Otherwise the activity result is set to
     * "KEY_UPDATE_POST" with only the changed values, and the usual back handling follows.
     */
    @Override
    public boolean onBackPressed() {
        if (StringUtils.isEmpty(likeCountUpdate) && StringUtils.isEmpty(commentCountUpdate) && StringUtils.isEmpty(likedByUserUpdate)) {
            return super.onBackPressed();
        }
        Intent intent = new Intent();

        intent.putExtra("type", "KEY_UPDATE_POST");

        if (!StringUtils.isEmpty(likeCountUpdate)) {
            intent.putExtra("KEY_LIKE_COUNT", likeCountUpdate);
        }

        if (!StringUtils.isEmpty(commentCountUpdate)) {
            intent.putExtra("KEY_COMMENT_COUNT", commentCountUpdate);
        }
        if (!StringUtils.isEmpty(likedByUserUpdate)) {
            intent.putExtra("KEY_POST_LIKED_BY_USER", likedByUserUpdate);
        }
        getActivity().setResult(Activity.RESULT_OK, intent);
        return super.onBackPressed();
    }

    /**
     * Reloads the post and the first page of comments. The spinner is turned off at once rather
     * than when the load finishes.
     */
    @Override
    public void onRefresh() {
        commentOffset = 0;
        loadComments(true, true, commentOffset);
        swipeRefresh.setRefreshing(false);
    }
}
