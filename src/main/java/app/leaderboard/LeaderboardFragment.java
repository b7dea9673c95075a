/*
 * Shows a ranked list of FeedItem records: the first three entries fill a three-slot podium at the
 * top, and every later entry becomes a row in a RecyclerView. Loads run through
 * LoadLeaderboardTask. onActivityCreated starts the first page at offset -1. Pull-to-refresh and
 * scrolling to the end go through refreshLeaderboard and requestLeaderboard, which derive an
 * offset from the Position field of a stored entry, and loadPage cancels any earlier task before
 * starting a new one. Results come back to bindLeaders, which replaces entries. The adapter reads
 * that same list through a weak reference, shifted by three rows. The flag passed along as
 * forceLoad or admin is true for scroll-triggered loads, which use the progress bar, and false for
 * pull-to-refresh, which uses the swipe spinner.
 */
package app.leaderboard;

import android.content.Intent;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.ScreenTracker;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app.utils.Utils;
import com.melvovio.app300000914.R;
import com.melvovio.app.views.RoundedImageView;

import localization.Localizer;
import session.SessionManager;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Registers itself as the click listener for podium avatars, podium initials and list rows, and as
 * the pull-to-refresh listener. The instance is retained across configuration changes, so fields
 * such as entries, adapter, currentOffset and connectionWarned outlive a single view hierarchy.
 */
public class LeaderboardFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Offset of the most recent request. The starting value of -1 is what bindLeaders treats as
     * the first load, the only case that searches for the current user. requestLeaderboard
     * compares against it to skip a duplicate request while a task is still running.
     */
    private int currentOffset = -1;

    /**
     * Latest page returned by the task, replaced whole by bindLeaders. Indexes 0 to 2 feed the
     * podium and the adapter shows index 3 onward.
     */
    private List<FeedItem> entries;
    /**
     * Task most recently started. loadPage cancels it before starting another, and
     * refreshLeaderboard starts nothing new while it is RUNNING.
     */
    private LoadLeaderboardTask loadTask;

    private RecyclerView recyclerView;
    private LeaderboardAdapter adapter;

    /**
     * Podium frames for places one to three. onCreateView gives the first a 4 dp white stroke and
     * the other two 2 dp.
     */
    private View profileFrame1;
    private View profileFrame2;
    private View profileFrame3;
    private RoundedImageView avatarView1;
    private RoundedImageView avatarView2;
    private RoundedImageView avatarView3;
    private TextView initialView1;
    private TextView initialView2;
    private TextView initialView3;
    private TextView nameView1;
    private TextView nameView2;
    private TextView nameView3;
    private TextView pointsView1;
    private TextView pointsView2;
    private TextView pointsView3;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Set on the first load to the current user's list row plus one (entry index minus two), and
     * used only to choose a scroll target.
     */
    private int currentUserPosition;
    /**
     * Read from the session in onActivityCreated. Compared with each entry's RegistrantId to find
     * and highlight the user's own row.
     */
    private String currentUserId;

    /**
     * Set when the user starts a drag and cleared when that drag reaches the end and triggers a
     * load, so one gesture requests at most one further page.
     */
    private boolean pendingLoadMore;

    /**
     * Written by the scroll listener on each downward scroll and compared there to detect the end
     * of the list.
     */
    private int visibleItemCount;
    private int firstVisibleItem;
    private int totalItemCount;

    /**
     * Read once from the localizer in onCreateView and handed to the adapter when it is created,
     * which then keeps that value.
     */
    private int textColor;

    /**
     * Keeps the offline toast to at most one per fragment instance. Nothing resets it, and
     * retention carries it across view rebuilds.
     */
    private boolean connectionWarned = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenTracker.trackScreen(this, ScreenTracker.getScreenName("104", "list", null));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps entries, adapter and offsets across configuration changes.
        // onCreateView then builds new views, and bindLeaders checks whether the new RecyclerView
        // still needs an adapter.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // The first load uses the initial offset of -1, which bindLeaders takes as the cue to
        // locate the current user. The user id is read after the task starts, yet it is in place
        // before the result is bound, because onPostExecute runs on the main thread only after
        // this callback returns.
        loadPage(currentOffset, false);

        currentUserId = SessionManager.getInstance(getContext().getApplicationContext()).getValue("id");

        if(null != getArguments()) {
            // The launcher id falls back to null when the arguments do not carry one.
            Analytics.instance.trackEvent("launcher", getArguments().getString("launcherid", null), "leaderboardv2");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 77 is the value onOptionsItemSelected matches to open the info screen. The icon
        // is tinted with the localized navigation color.
        MenuItem infoItem = menu.add(0, 77, 0, Localizer.getString("aroundme_label_info"));
        infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        infoItem.setIcon(UiHelper.getTintedDrawable(getActivity(), R.drawable.ic_info, Localizer.getColor("navigationColor")));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_leader_board, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_leader);
        textColor = Localizer.getColor("textcolor");

        View topLeaderView = view.findViewById(R.id.rl_top_leader);
        topLeaderView.setBackgroundColor(Localizer.getColor("navbarColor"));

        // Stroke widths are converted from dp to pixels. The thicker one marks first place.
        int strokFocused = Utils.toPixels(4.0F, getContext());
        int strokUnFocused = Utils.toPixels(2.0F, getContext());

        profileFrame1 = view.findViewById(R.id.view_profile_pic1);
        Drawable background = profileFrame1.getBackground();
        // The stroke is applied only when the layout's background is a GradientDrawable. Any other
        // background is left as it is.
        if (background instanceof GradientDrawable)
            ((GradientDrawable) background).setStroke(strokFocused, Color.WHITE);

        profileFrame2 = view.findViewById(R.id.view_profile_pic2);
        background = profileFrame2.getBackground();
        if (background instanceof GradientDrawable)
            ((GradientDrawable) background).setStroke(strokUnFocused, Color.WHITE);

        profileFrame3 = view.findViewById(R.id.view_profile_pic3);
        background = profileFrame3.getBackground();
        if (background instanceof GradientDrawable)
            ((GradientDrawable) background).setStroke(strokUnFocused, Color.WHITE);

        avatarView1 = (RoundedImageView) view.findViewById(R.id.iv_profile_picture1);
        avatarView2 = (RoundedImageView) view.findViewById(R.id.iv_profile_picture2);
        avatarView3 = (RoundedImageView) view.findViewById(R.id.iv_profile_picture3);
        // Avatars and initials share this fragment as their click listener. onClick acts only
        // after bindLeaders has tagged them with a FeedItem, so taps before the first result do
        // nothing.
        avatarView1.setOnClickListener(this);
        avatarView2.setOnClickListener(this);
        avatarView3.setOnClickListener(this);

        nameView1 = (TextView) view.findViewById(R.id.tv_name1);
        nameView2 = (TextView) view.findViewById(R.id.tv_name2);
        nameView3 = (TextView) view.findViewById(R.id.tv_name3);
        pointsView1 = (TextView) view.findViewById(R.id.tv_point1);
        pointsView2 = (TextView) view.findViewById(R.id.tv_point2);
        pointsView3 = (TextView) view.findViewById(R.id.tv_point3);
        // Placeholder points shown until the first result arrives. bindTopUser later writes the
        // points value followed directly by the suffix.
        pointsView1.setText("0 " + Localizer.getString("general_label_points_short", "pt"));
        pointsView2.setText("0 " + Localizer.getString("general_label_points_short", "pt"));
        pointsView3.setText("0 " + Localizer.getString("general_label_points_short", "pt"));

        initialView1 = (TextView) view.findViewById(R.id.tv_profile_initial1);
        initialView2 = (TextView) view.findViewById(R.id.tv_profile_initial2);
        initialView3 = (TextView) view.findViewById(R.id.tv_profile_initial3);
        initialView1.setOnClickListener(this);
        initialView2.setOnClickListener(this);
        initialView3.setOnClickListener(this);

        progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.view_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);

        // Fonts are applied to the whole inflated tree, including the podium views found above.
        UiHelper.applyFontsRecursive((ViewGroup)view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A running load is cancelled when its views go away. The task then reports through
        // onCancelled, which still hands whatever it fetched to bindLeaders.
        if(null != loadTask && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is returned even after the info item has been handled here.
        if(item.getItemId() == 77) {
            openInfo();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Tags are set by bindLeaders for podium views and by onBindViewHolder for list rows. An
        // untagged view is ignored.
        if(view.getTag() instanceof FeedItem) {
            openAttendeeDetail((FeedItem) view.getTag());
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh passes false, so the load uses the swipe spinner and takes its offset
        // from the first list row.
        refreshLeaderboard(false);
    }

    /**
     * forceLoad is true only from the scroll listener. If a task is already running, nothing new
     * starts and only the indicator for this kind of load is dismissed. Otherwise the request is
     * issued even when offline; the connectivity check only decides whether to show the toast.
     */
    private void refreshLeaderboard(boolean forceLoad) {
        if(null != loadTask && AsyncTask.Status.RUNNING == loadTask.getStatus()) {
            Log.d("Leaderboard", "Skip Loading already loading : " + forceLoad);
            hideLoading(forceLoad);
        } else {
            requestLeaderboard(forceLoad);

            if(!connectionWarned && !NetworkUtils.isOnline(getContext())){
                Toast.makeText(getContext(), Localizer.getString("general_alert_message_please_check_your_connection"), Toast.LENGTH_LONG).show();
                connectionWarned = true;
            }
        }
    }

    /**
     * Dismisses the indicator used by the given kind of load: the progress bar for scroll loads,
     * the swipe spinner for refreshes. Both branches test progressBar, which onCreateView assigns
     * together with swipeRefresh, so nothing runs before a view exists.
     */
    private void hideLoading(boolean forceLoad) {
        if(forceLoad) {
            if(null != progressBar)
                progressBar.setVisibility(View.GONE);
        } else {
            if(null != progressBar)
                swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Fills one podium slot. The name is the first name, a space and the last name, with either
     * part dropped when empty, so an entry with only a last name shows just that. Without an image
     * URL the avatar is hidden and the initials view shows StringUtils.getInitials; with one, the
     * avatar is shown and ImageLoader loads into it.
     */
    private void bindTopUser(String image, String firstName, String lastName,  String point, RoundedImageView avatarView, TextView nameView, TextView pointView, TextView initialView) {
        StringBuilder builder = new StringBuilder();
        if(!StringUtils.isEmpty(firstName)) {
            builder.append(firstName).append(" ");
        }
        if(!StringUtils.isEmpty(lastName))
            builder.append(lastName);

        nameView.setText(builder);
        pointView.setText(point + Localizer.getString("general_label_points_short", "pt"));

        if(StringUtils.isEmpty(image)) {
            avatarView.setVisibility(View.GONE);
            initialView.setVisibility(View.VISIBLE);
            initialView.setText(StringUtils.getInitials(firstName, lastName));
        } else {
            avatarView.setVisibility(View.VISIBLE);

            ImageLoader.load(avatarView, image);
        }
    }

    /**
     * Applies a page of results. Null or empty input leaves the current data and views as they
     * are, except that the empty state appears when nothing was ever loaded. Otherwise the page
     * replaces entries, its first three items go to the podium in order, and only a page of four
     * or more items reveals the list. offset decides whether to look for the current user.
     */
    private void bindLeaders(List<FeedItem> items, boolean forceLoad, int offset) {
        if(null == items || items.isEmpty()) {
            if(null == entries || entries.isEmpty()) {
                showEmptyState();
            }
            return;
        }

        // Assigned before the size check, so even a short page becomes the list the adapter reads.
        entries = items;

        int leaderSize = items.size();
        Log.d("TC : Leaderboard", "Got size of record : " + leaderSize);
        //If we get more than three record load in the listview
        if(3 < leaderSize) {
            avatarView1.setTag(items.get(0));
            initialView1.setTag(items.get(0));
            bindTopUser(items.get(0).data.get("ImageUrl"), items.get(0).data.get("FirstName"), items.get(0).data.get("Name"), items.get(0).data.get("Points"), avatarView1, nameView1, pointsView1, initialView1);
            // The localized template receives full name, rank and points in that order. Podium
            // ranks are fixed at 1 to 3 rather than read from the entry's Position.
            String content = Localizer.getString("leaderboard_label_user_info_android");
            String userInfo = String.format(content, StringUtils.getFullName(items.get(0).data.get("FirstName"), items.get(0).data.get("Name")), 1, items.get(0).data.get("Points"));
            profileFrame1 .setContentDescription(userInfo);
            nameView1.setContentDescription(userInfo);
            pointsView1.setContentDescription(userInfo);

            avatarView2.setTag(items.get(1));
            initialView2.setTag(items.get(1));
            bindTopUser(items.get(1).data.get("ImageUrl"), items.get(1).data.get("FirstName"), items.get(1).data.get("Name"), items.get(1).data.get("Points"), avatarView2, nameView2, pointsView2, initialView2);
            userInfo = String.format(content, StringUtils.getFullName(items.get(1).data.get("FirstName"), items.get(1).data.get("Name")), 2, items.get(1).data.get("Points"));
            profileFrame2.setContentDescription(userInfo);
            nameView2.setContentDescription(userInfo);
            pointsView2.setContentDescription(userInfo);

            avatarView3.setTag(items.get(2));
            initialView3.setTag(items.get(2));
            bindTopUser(items.get(2).data.get("ImageUrl"), items.get(2).data.get("FirstName"), items.get(2).data.get("Name"), items.get(2).data.get("Points"), avatarView3, nameView3, pointsView3, initialView3);
            userInfo = String.format(content, StringUtils.getFullName(items.get(2).data.get("FirstName"), items.get(2).data.get("Name")), 3, items.get(2).data.get("Points"));
            profileFrame3.setContentDescription(userInfo);
            nameView3.setContentDescription(userInfo);
            pointsView3.setContentDescription(userInfo);
        } else {
            // With one to three items, only that many slots are filled, starting from slot one.
            // Slots without an item keep whatever text and tag they had before.
            switch (leaderSize) {
                case 1: {
                    avatarView1.setTag(items.get(0));
                    initialView1.setTag(items.get(0));
                    bindTopUser(items.get(0).data.get("ImageUrl"), items.get(0).data.get("FirstName"), items.get(0).data.get("Name"), items.get(0).data.get("Points"), avatarView1, nameView1, pointsView1, initialView1);
                    String content = Localizer.getString("leaderboard_label_user_info_android");
                    String userInfo = String.format(content, StringUtils.getFullName(items.get(0).data.get("FirstName"), items.get(0).data.get("Name")), 1,  items.get(0).data.get("Points"));
                    profileFrame1.setContentDescription(userInfo);
                    nameView1.setContentDescription(userInfo);
                    pointsView1.setContentDescription(userInfo);
                }break;
                case 2: {
                    avatarView1.setTag(items.get(0));
                    initialView1.setTag(items.get(0));
                    bindTopUser(items.get(0).data.get("ImageUrl"), items.get(0).data.get("FirstName"), items.get(0).data.get("Name"), items.get(0).data.get("Points"),  avatarView1, nameView1, pointsView1, initialView1);
                    String content = Localizer.getString("leaderboard_label_user_info_android");
                    String userInfo = String.format(content, StringUtils.getFullName(items.get(0).data.get("FirstName"), items.get(0).data.get("Name")), 1, items.get(0).data.get("Points"));
                    profileFrame1.setContentDescription(userInfo);
                    nameView1.setContentDescription(userInfo);
                    pointsView1.setContentDescription(userInfo);
                    avatarView2.setTag(items.get(1));
                    initialView2.setTag(items.get(1));
                    bindTopUser(items.get(1).data.get("ImageUrl"), items.get(1).data.get("FirstName"), items.get(1).data.get("Name"), items.get(1).data.get("Points"), avatarView2, nameView2, pointsView2, initialView2);
                    userInfo = String.format(content, StringUtils.getFullName(items.get(1).data.get("FirstName"), items.get(1).data.get("Name")), 2,  items.get(1).data.get("Points"));
                    profileFrame2.setContentDescription(userInfo);
                    nameView2.setContentDescription(userInfo);
                    pointsView2.setContentDescription(userInfo);
                } break;
                case 3: {
                    avatarView1.setTag(items.get(0));
                    initialView1.setTag(items.get(0));
                    bindTopUser(items.get(0).data.get("ImageUrl"), items.get(0).data.get("FirstName"), items.get(0).data.get("Name"), items.get(0).data.get("Points"), avatarView1, nameView1, pointsView1, initialView1);
                    String content = Localizer.getString("leaderboard_label_user_info_android");
                    String userInfo = String.format(content, StringUtils.getFullName(items.get(0).data.get("FirstName"), items.get(0).data.get("Name")), 1, items.get(0).data.get("Points"));
                    profileFrame1.setContentDescription(userInfo);
                    nameView1.setContentDescription(userInfo);
                    pointsView1.setContentDescription(userInfo);
                    avatarView2.setTag(items.get(1));
                    initialView2.setTag(items.get(1));
                    bindTopUser(items.get(1).data.get("ImageUrl"), items.get(1).data.get("FirstName"), items.get(1).data.get("Name"), items.get(1).data.get("Points"), avatarView2, nameView2, pointsView2, initialView2);
                    userInfo = String.format(content, StringUtils.getFullName(items.get(1).data.get("FirstName"), items.get(1).data.get("Name")), 2, items.get(1).data.get("Points"));
                    profileFrame2.setContentDescription(userInfo);
                    nameView2.setContentDescription(userInfo);
                    pointsView2.setContentDescription(userInfo);
                    avatarView3.setTag(items.get(2));
                    initialView3.setTag(items.get(2));
                    bindTopUser(items.get(2).data.get("ImageUrl"), items.get(2).data.get("FirstName"), items.get(2).data.get("Name"), items.get(2).data.get("Points"), avatarView3, nameView3, pointsView3, initialView3);
                    userInfo = String.format(content, StringUtils.getFullName(items.get(2).data.get("FirstName"), items.get(2).data.get("Name")), 3, items.get(2).data.get("Points"));
                    profileFrame3.setContentDescription(userInfo);
                    nameView3.setContentDescription(userInfo);
                    pointsView3.setContentDescription(userInfo);
                } break;
            }

            // A short page ends in the empty state instead of the list, even though the podium was
            // just filled. The instruction text is shown in that case.
            showEmptyState();
            return;
        }

        // Visibility changes only while a view exists. The podium fields above still refer to
        // views from the last onCreateView.
        if(null != getView()) {
            getView().findViewById(R.id.view_empty).setVisibility(View.GONE);
            getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
            getView().findViewById(R.id.view_leader_board).setVisibility(View.VISIBLE);
        }

        // The layout manager is created on each bind that reaches this point. The listener below
        // captures it to read positions.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only a user drag arms the next load, so scrollToPosition further down cannot
                // trigger one by itself.
                if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    pendingLoadMore = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scrolls check for the end. Example: first visible item 20, 7
                // children and 27 items give 27 >= 27, so the flag is cleared and
                // refreshLeaderboard(true) asks for the page after the last entry.
                if(dy > 0) {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();

                    if(pendingLoadMore && ((firstVisibleItem + visibleItemCount) >= totalItemCount)) {
                        pendingLoadMore = false;
                        refreshLeaderboard(true);
                    }
                }
            }
        });

        // The adapter is created once per list view. Later binds only notify it, since it reads
        // entries from the fragment each time.
        if(null == adapter || null == recyclerView.getAdapter()) {
            // The divider is added only together with a new adapter, so a rebind does not stack
            // another decoration.
            adapter = new LeaderboardAdapter(this, textColor);
            DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
            recyclerView.addItemDecoration(itemDecoration);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Only the first load, started at offset -1, looks for the current user. The search begins
        // at index 3 because podium entries have no list row. Entry i shows at list row i - 3, so
        // currentUserPosition is that row plus one.
        if(0 > offset) {
            for (int i = 3; i < leaderSize; i++) {
                FeedItem item1 = items.get(i);
                if (!StringUtils.isEmpty(currentUserId) && item1.data.get("RegistrantId").equals(currentUserId)) {
                    this.currentUserPosition = i - 2;
                    break;
                }
            }

            // Scrolls only when the position exceeds 4. Example: the user at entry 10 gives
            // position 8 and a scroll to row 6, the row just before the user's row 7. Users at
            // entry 6 or earlier give 4 or less, and the list stays at the top.
            if (0 < currentUserPosition && 4 < currentUserPosition) {
                layoutManager.scrollToPosition(currentUserPosition - 2);
            }
        }

        // Smooth scrollbar is switched on only for refresh results whose offset exceeds 3. Scroll
        // loads and the first load leave the layout manager's setting unchanged.
        if(!forceLoad && 3 < offset) {
            layoutManager.setSmoothScrollbarEnabled(true);
        }
    }

    /**
     * Detail access is refused only when no one is logged in and the login mode is loginenabled.
     * Any other mode opens the attendee screen with the entry's RegistrantId as the id extra.
     */
    private void openAttendeeDetail(FeedItem item) {
        if(!SessionManager.isLoggedIn(getContext())) {
            String loginMode = SessionManager.getLoginMode(getContext());
            if (loginMode.equals("loginenabled")) {
                Log.d("TC: Leaderboard", "No permission for details");
                return;
            }
        }

        Intent intent = new Intent();
        intent.putExtra("id", item.data.get("RegistrantId"));
        ActivityNavigator.openScreen(getActivity(), intent, ActivityNavigator.SCREEN_ATTENDEE, Localizer.getString("attendee_title_detail"));
    }

    /**
     * Used both when nothing has loaded and when a page has three or fewer entries. It hides the
     * list and loading views and shows the localized instruction text.
     */
    private void showEmptyState() {
        if(null != getView()) {
            getView().findViewById(R.id.view_empty).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_leader_board).setVisibility(View.GONE);
            getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
            TextView messageView = ((TextView) getView().findViewById(R.id.tv_message));
            messageView.setText(Localizer.getString("leaderboard_label_instruction_text"));
        }
    }

    private void openInfo() {
        Intent intent = new Intent();
        // Opens the info screen with an empty intent, titled with the same label as the menu item.
        ActivityNavigator.openScreen(getActivity(), intent, ActivityNavigator.INFO, Localizer.getString("aroundme_label_info"), ActivityNavigator.ActivityType.Activity, true);
    }

    /**
     * Derives the next task's offset from the Position field of a stored entry. With no entries
     * the offset is 0. With one to three entries the last entry is used. With more, a scroll load
     * (admin true) uses the last entry and a refresh uses entry 3, the first list row. Scroll
     * loads request from that Position; refreshes step back 25 and clamp at 0. Example: entry 3 at
     * Position 40 gives a refresh offset of 15, and a last entry at Position 60 gives a scroll
     * offset of 60.
     */
    private synchronized void requestLeaderboard(boolean admin) {

        int offset = 0;

        if(null != entries && !entries.isEmpty()) {
            FeedItem lastEntry;
            int entryCount = entries.size();
            if(1 == entryCount)
                lastEntry =  entries.get(0);
            else if(3 >= entryCount) {
                lastEntry = entries.get(entryCount - 1);
            } else {
                boolean isforce = admin;

                if (isforce) {
                    lastEntry = entries.get(entryCount - 1);
                } else {
                    lastEntry = entries.get(3);
                }
            }

            // A missing or non-numeric Position makes Integer.valueOf throw NumberFormatException.
            // The request is then dropped, and for a refresh the swipe spinner is stopped.
            try {
                int pos = Integer.valueOf(lastEntry.data.get("Position"));

                offset = admin ? pos : pos - 25;
            } catch (NumberFormatException exp) {
                if(!admin) {
                    swipeRefresh.setRefreshing(false);
                }
                return;
            }

            if(!admin && offset < 0)
                offset = 0;
        }

        Log.d("TC : Leaderboard", "Offsets : " + currentOffset + " : " + offset);

        // A task still running for the same offset makes this call a duplicate. A different offset
        // falls through, and loadPage cancels the running task.
        if (currentOffset == offset && (null != loadTask && AsyncTask.Status.RUNNING == loadTask.getStatus())) {
            Log.d("TC : Leaderboard", "Already loading data so skip");
            return;
        }

        // Recorded before loading, so the next call can recognise a duplicate.
        currentOffset = offset;

        loadPage(offset, admin);
    }

    /**
     * Cancels any previous task, finished or not, before starting the next one; a cancelled task
     * still delivers its result through onCancelled. The task takes its offset and mode from the
     * constructor, so execute is called without arguments.
     */
    private void loadPage(int offset, boolean admin) {
        Log.d("TC : Leaderboard", "Loading data from offset : " + offset);

        if(null != loadTask) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new LoadLeaderboardTask(this, admin, offset);
        loadTask.execute();
    }

    /**
     * Rows map to entries shifted by three, since the podium shows the first three. Row 0 binds
     * entries[3] and the count is entries.size() - 3, so 28 entries give 25 rows. It reads entries
     * on every call instead of keeping a copy, which is why bindLeaders only needs
     * notifyDataSetChanged after replacing the list.
     */
    private static class LeaderboardAdapter extends RecyclerView.Adapter<LeaderViewHolder> {

        /**
         * Held weakly so the adapter does not keep the fragment alive. Once the fragment is gone,
         * binding returns early and the count is 0.
         */
        private WeakReference<LeaderboardFragment> fragmentRef;
        private int textColor;

        private LeaderboardAdapter(LeaderboardFragment fragment, int textColor) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public void onBindViewHolder(LeaderViewHolder holder, int position) {
            if(null == fragmentRef.get())
                return;

            FeedItem item = fragmentRef.get().entries.get(position + 3);
            holder.rankView.setText(item.data.get("Position"));
            holder.pointsView.setText(item.data.get("Points"));

            String firstName = item.data.get("FirstName");
            String lastName = item.data.get("Name");

            StringBuffer sb = new StringBuffer();
            if (!StringUtils.isEmpty(firstName)) {
                sb.append(firstName).append(" ");
            }
            if (!StringUtils.isEmpty(lastName)) {
                sb.append(lastName);
            }
            holder.nameView.setText(sb.toString());

            String imgUrl = item.data.get("ImageUrl");
            // Besides null and empty, the literal string null also counts as having no image.
            if(null == imgUrl || imgUrl.isEmpty() || "null".equals(imgUrl)) {
                holder.avatarView.setVisibility(View.GONE);
                holder.initialView.setVisibility(View.VISIBLE);
                holder.initialView.setText(StringUtils.getInitials(firstName, lastName));
            } else {
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.initialView.setVisibility(View.GONE);
                ImageLoader.load(holder.avatarView, item.data.get("ImageUrl"));
            }

            // Both background branches are set because holders are recycled. Otherwise a reused
            // row that once showed the current user would keep the highlight.
            if(!StringUtils.isEmpty(fragmentRef.get().currentUserId)  && item.data.get("RegistrantId").equals(fragmentRef.get().currentUserId))
                holder.itemView.setBackgroundColor(Localizer.getColor("premiumCellBgColor"));
            else
                holder.itemView.setBackgroundColor(Color.WHITE);

            // The fragment handles the tap through onClick, which reads the FeedItem tag set on
            // the next line.
            holder.itemView.setOnClickListener(fragmentRef.get());
            holder.itemView.setTag(item);
            String content = Localizer.getString("leaderboard_label_user_info_android");
            // Unlike the podium, list rows pass the entry's own Position string as the rank.
            String userInfo = String.format(content, sb.toString(), item.data.get("Position"), item.data.get("Points"));
            holder.itemView.setContentDescription(userInfo);
        }

        @Override
        public LeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_leader_board_list_item, parent, false);
            // The holder receives the text color the adapter was created with.
            return new LeaderViewHolder(itemView, textColor);
        }

        @Override
        public int getItemCount() {
            return null == fragmentRef.get() || null == fragmentRef.get().entries ? 0 : fragmentRef.get().entries.size() - 3;
        }

    }

    /**
     * Looks up the row views once per inflated row and applies fonts and the text color there, so
     * onBindViewHolder only has to set content.
     */
    private static class LeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView rankView;
        private TextView pointsView;
        private TextView nameView;
        private TextView initialView;
        private RoundedImageView avatarView;

        private LeaderViewHolder(View convertView, int textColor) {
            super(convertView);

            rankView = (TextView)convertView.findViewById(R.id.tv_rank);
            pointsView = (TextView)convertView.findViewById(R.id.tv_points);
            nameView = (TextView)convertView.findViewById(R.id.tv_name);
            initialView = (TextView)convertView.findViewById(R.id.tv_profile_initial);
            avatarView = (RoundedImageView)convertView.findViewById(R.id.iv_profile_picture);
            avatarView.setIconType(1);

            UiHelper.applyFontsRecursive((ViewGroup)convertView);

            rankView.setTextColor(textColor);
            pointsView.setTextColor(textColor);
            nameView.setTextColor(textColor);
            initialView.setTextColor(textColor);
        }
    }

    /**
     * Fetches one page off the main thread and returns it to bindLeaders on the main thread,
     * whether the task finishes or is cancelled. The fragment is held weakly, and the main-thread
     * callbacks return early once it is gone.
     */
    private static class LoadLeaderboardTask extends AsyncTask<Integer, Void, List<FeedItem>> {
        /**
         * True for scroll loads, which show the progress bar. False for refreshes and the first
         * load, which do not.
         */
        private boolean admin;
        /**
         * Passed unchanged to fetchLeaders. It is -1 for the very first load.
         */
        private int offset;

        private WeakReference<LeaderboardFragment> fragmentRef;

        private LoadLeaderboardTask(LeaderboardFragment fragment, boolean admin, int offset) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.admin = admin;
            this.offset = offset;
        }

        @Override
        protected List<FeedItem> doInBackground(Integer... params) {
            LeaderboardApi api = new LeaderboardApi();
            // The Integer varargs are unused; the offset comes from the constructor. The fetch
            // uses the application context obtained from the fragment.
            return api.fetchLeaders(fragmentRef.get().getContext().getApplicationContext(), offset);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(null != fragmentRef.get() && null != fragmentRef.get().progressBar) {
                if(admin) {
                    fragmentRef.get().progressBar.setVisibility(View.VISIBLE);
                } else {
                    fragmentRef.get().progressBar.setVisibility(View.GONE);
                }
            }

        }

        @Override
        protected void onCancelled(List<FeedItem> feedItems) {
            super.onCancelled(feedItems);
            if(null == fragmentRef.get())
                return;

            fragmentRef.get().bindLeaders(feedItems, admin, offset);
            if(null != fragmentRef.get().progressBar) {
                if(admin) {
                    fragmentRef.get().progressBar.setVisibility(View.GONE);
                } else {
                    fragmentRef.get().swipeRefresh.setRefreshing(false);
                }
            }
        }

        @Override
        protected void onPostExecute(List<FeedItem> items) {
            super.onPostExecute(items);
            if(null == fragmentRef.get())
                return;

            fragmentRef.get().bindLeaders(items, admin, offset);
            if(admin) {
                if(null != fragmentRef.get().progressBar)
                    fragmentRef.get().progressBar.setVisibility(View.GONE);
            } else {
                if(null != fragmentRef.get().progressBar)
                    fragmentRef.get().swipeRefresh.setRefreshing(false);
            }
        }
    }
}
