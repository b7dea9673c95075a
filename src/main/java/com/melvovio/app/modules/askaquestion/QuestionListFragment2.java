/*
 * Shows the questions asked for one session or speaker of an event and lets the user ask, vote on
 * and moderate them. onCreateView reads the arguments and works out the user's role from the
 * stored registrant and the event's question settings, then binds the views and builds the
 * adapter, which starts the first load. Every server call runs through the activity's
 * LoaderManager under a fixed loader ID, and onLoadFinished routes each result by that ID into the
 * shared questions list before handing it to the adapter. Offline, the same list is filled from
 * SQL queries on the local question table. With auto-refresh on, a timer reloads the whole list
 * ten seconds after each load and holds back questions with unseen IDs behind a "new questions"
 * badge.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.ScreenTracker;
import com.melvovio.app.utils.SortOption;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TimeUtils;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app300000914.R;

import database.DataStore;
import localization.Localizer;
import app.question.ApiClient;
import question.QuestionListAdapter;
import question.QuestionCallbacks;
import app.question.QuestionLoader;
import session.SessionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is its own click listener, loader callback and question callback. setupList hands
 * it to each QuestionAdapter it builds, and the send...Request and loadMore overrides are those
 * callback methods.
 */
public class QuestionListFragment2 extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, QuestionCallbacks {

    private RecyclerView questionList;
    private QuestionAdapter adapter;
    /**
     * Shared backing list for the adapter. reloadAdapter clears it. onQuestionsLoaded either
     * replaces it (auto-refresh) or appends to it, and the vote, status and answered handlers
     * patch its items in place before calling setItems again.
     */
    private ArrayList<FeedItem> questions = new ArrayList<>();
    /**
     * When true, server requests send moderated=1 and offline queries keep only sent-to-speaker,
     * approved, denied or answered questions.
     */
    private boolean moderated;
    /**
     * Taken from the settings row's moderation field when present. Otherwise it stays empty, so
     * every equalsIgnoreCase check against it is simply false.
     */
    private String moderation = "";
    /**
     * Limit sent with each list request. It is 20 for paged loading and is raised to 10000
     * whenever auto-refresh is on, so that one request returns the whole list.
     */
    private int pageSize = 20;
    /**
     * Current sort. showSortMenu switches it between popular and all. onCreateOptionsMenu turns
     * auto-refresh on only for the all view.
     */
    private String viewType = StringKeys.VIEW_TYPE_ALL;
    private boolean isLoggedIn;
    /**
     * Copied from the fragment arguments in onCreateView. sessionId and speakerId act as filters
     * in server requests and local queries, and the names become the title of the ask screen.
     */
    private String eventId, speakerId, speakerName, sessionId, sessionName;
    private TextView emptyText, speakerListTop;
    /**
     * pager and overlayView are set only by newInstance, and the attendee and speaker branches of
     * setupList use them, so the fragment has to be built through newInstance.
     */
    CustomViewPager pager;
    View overlayView;
    private TextView typeQuestionText;
    private RoundedImageView profileImage;
    private RelativeLayout askQuestionLayout, typeQuestionLayout, speakerTopLayout;
    private String questionId;
    /**
     * True when the screen was opened for a single question from a notification. loadQuestions
     * then loads only questionId and keeps the filter item hidden.
     */
    private boolean fromNotification;
    /**
     * When set, any role other than moderator is downgraded to attendee in onCreateView.
     */
    private boolean speakerAsAttendee;
    /**
     * The event's questionsettings row, looked up once in onCreateView. It holds the moderation,
     * displayquestions, allowlike, allowdislike and autorefresh flags that are read elsewhere.
     */
    private FeedItem questionSettings;
    ProgressBar progressBar;
    /**
     * Starts as attendee. onCreateView replaces it with the first registrant role, possibly
     * downgraded, and setupList forces attendee again for guests.
     */
    private String role = StringKeys.ROLE_ATTENDEE;
    private MenuItem moderateItem, infoItem, filterItem;
    private ImageView anonymousImage;
    /**
     * State of the moderation toggle (menu item 2363). True shows the adapter's moderation
     * controls. reloadAdapter, onClick, onBackPressed and onQuestionMarked reset it to false.
     */
    private boolean filterToggled;
    private SwipeRefreshLayout swipeRefresh;
    private View rootView;
    /**
     * Mirrors the visibility passed to setMenuVisibility. onCreateOptionsMenu reloads the list
     * only while this is true.
     */
    private boolean menuReady;
    // cleared when question display is not configured for the event
    private boolean showMenuItems = true;

    /**
     * Always the same object as adapter, held through the QuestionListAdapter type for setItems
     * calls. Both fields are assigned together in setupList and reloadAdapter and are cleared
     * together in onDestroyView.
     */
    private QuestionListAdapter listAdapter;

    /**
     * Whether polling for new questions is active. It is initialised from the event setting in
     * onCreateView, turned off by the popular sort and re-read from the setting by
     * enableAutoRefresh.
     */
    boolean autoRefreshEnabled = true;

    /**
     * The bundle carries the speakerid, eventid, sessionid, sessionname, speakername,
     * speakerAsAttendee, questionid and FROM_NOIFICATION keys that onCreateView reads. The pager
     * and overlay are stored directly on the instance.
     */
    public static QuestionListFragment2 newInstance(Bundle bundle, int position, CustomViewPager pager, View viewOverlay) {
        QuestionListFragment2 f = new QuestionListFragment2();
        f.pager = pager;
        f.setArguments(bundle);
        f.overlayView = viewOverlay;
        return f;
    }


    @Override
    public void setMenuVisibility(final boolean visible) {
        // Recorded before delegating, so onCreateOptionsMenu can tell whether this fragment's menu
        // is the one being shown.
        menuReady = visible;
        super.setMenuVisibility(visible);
    }

    /**
     * Runs once from onCreateView after bindViews, so every view field it uses is already bound. A
     * logged-in user gets a photo or initials and a layout chosen by role. A guest gets the
     * anonymous image and the attendee role. A QuestionAdapter is installed, and then
     * reloadAdapter replaces it and starts the first load.
     */
    private void setupList(View v) {
        final LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        questionList.setLayoutManager(manager);
        if (isLoggedIn) {

            final FeedItem user = SessionManager.getCurrentUser(getActivity());

            if (user.has("imageurl")) {
                // If the profile photo fails to load, it is replaced by the concatenated initials
                // of the user's firstname and name fields, shown in the text view next to it.
                ImageLoader.Callback callback = new ImageLoader.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        profileImage.setVisibility(View.GONE);
                        TextView tvProfileInitial = (TextView) v.findViewById(R.id.tv_profile_initial);
                        tvProfileInitial.setVisibility(View.VISIBLE);
                        String initials = StringUtils.getInitial(user.get("firstname")) + StringUtils.getInitial(user.get("name"));
                        tvProfileInitial.setText(initials);
                        tvProfileInitial.setContentDescription(Localizer.getString("general_label_image"));
                    }
                };
                ImageLoader.load(user.get("imageurl"), profileImage, callback);

            } else {
                profileImage.setVisibility(View.GONE);
                TextView tvProfileInitial = (TextView) v.findViewById(R.id.tv_profile_initial);
                tvProfileInitial.setVisibility(View.VISIBLE);
                String initials = StringUtils.getInitial(user.get("firstname")) + StringUtils.getInitial(user.get("name"));
                tvProfileInitial.setText(initials);
            }


            // Role.valueOf only accepts the exact strings attendee, moderator or speaker. Any
            // other value in role throws IllegalArgumentException here.
            switch (Role.valueOf(role)) {
                // Attendees type questions on a locked page, with the overlay hidden.
                case attendee:
                    // edittext type question visible
                    speakerTopLayout.setVisibility(View.GONE);
                    typeQuestionLayout.setVisibility(View.VISIBLE);
                    // no swipe of screen
                    lockPager(pager);
                    // scroll transparent view
                    overlayView.setVisibility(View.GONE);
                    break;
                // Moderators get the question input, but the pager and overlay are left untouched.
                case moderator:
                    // edittext type question visible
                    speakerTopLayout.setVisibility(View.GONE);
                    typeQuestionLayout.setVisibility(View.VISIBLE);
                    break;
                // Speakers see the speaker header instead of the question input, and the page is
                // locked as for attendees.
                case speaker:
                    // no swipe of screen
                    lockPager(pager);
                    // scroll transparent view
                    overlayView.setVisibility(View.GONE);
                    // edittext type question hidden
                    typeQuestionLayout.setVisibility(View.GONE);
                    speakerTopLayout.setVisibility(View.VISIBLE);
                    break;
            }
            adapter = new QuestionAdapter(questions, getActivity(), this, role, questionSettings, pageSize);
            listAdapter = adapter;
            questionList.setAdapter(adapter);
        } else {
            profileImage.setVisibility(View.GONE);
            anonymousImage.setVisibility(View.VISIBLE);

            // Guests are always treated as attendees, overriding the role derived in onCreateView.
            role = StringKeys.ROLE_ATTENDEE;
            adapter = new QuestionAdapter(questions, getActivity(), this, role, questionSettings, pageSize);
            listAdapter = adapter;
            questionList.setAdapter(adapter);
        }

        swipeRefresh.setOnRefreshListener(this::onRefreshRequested);

        // Replaces the adapter just installed and issues the first load from offset 0.
        reloadAdapter();
    }

    private void lockPager(CustomViewPager pager) {
        // The listener returns true for every event, consuming all touches on the pager so the
        // user cannot swipe away from this page.
        pager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        pager.setPagingEnabled(false);
        pager.setPagingEnabled(true);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ScreenTracker.trackScreen(this, ScreenTracker.getScreenName("102", "list", null));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every returning result reloads the whole list from offset 0, whatever the request and
        // result codes. This covers the ask screen and the info screen started from this fragment.
        reloadAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu would not be called, and the filter, info and
        // moderation items would never be added.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

    }

    /**
     * Handle the click of menu item for various screens
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The IDs match those assigned in onCreateOptionsMenu: 2361 is the filter item, 2362 the
        // info item and 2363 the moderation toggle.
        switch (item.getItemId()) {

            case 2361:
                showSortMenu();
                break;

            case 2362:
                Intent intent = new Intent();

                // The info screen receives the role and whether likes and dislikes are allowed.
                // Without a settings row the two like flags are not put on the intent at all.
                intent.putExtra("screen", role);
                if (questionSettings != null) {
                    intent.putExtra("showlike", questionSettings.getOrDefault("allowlike", "0").equals("1"));
                    intent.putExtra("dislike", questionSettings.getOrDefault("allowdislike", "0").equals("1"));
                }
                ActivityNavigator.startScreenForResult(getActivity(), intent, ActivityNavigator.REQUEST_CODE_INFO, Localizer.getString(StringKeys.KEY_INFO));
                break;
            case 2363:
                // update the toggle state
                filterToggled = !filterToggled;
                updateSortTitle();
                adapter.setModerationVisible(filterToggled);
                break;
        }

        // Every item, including the three handled above, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     */


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the view is not attached here and the root's layout params
        // are not resolved against container.
        rootView = inflater.inflate(R.layout.fragment_question_list, null, false);
        isLoggedIn = SessionManager.isLoggedIn(getActivity());

        // getArguments must not be null. newInstance always sets a bundle.
        Bundle args = getArguments();
        speakerId = args.getString("speakerid");
        eventId = args.getString("eventid");
        sessionId = args.getString("sessionid");
        sessionName = args.getString("sessionname");
        speakerName = args.getString("speakername");
        speakerAsAttendee = args.getBoolean("speakerAsAttendee");

        questionSettings = DataStore.findItem("questionsettings", "eventid", eventId);
        FeedItem user = SessionManager.getCurrentUser(getActivity());
        // Registrant row for the current user. reg_roles is a comma-separated list, and only its
        // first entry becomes the role; for example "speaker,moderator" gives "speaker".
        FeedItem registrant = DataStore.findItem("registrant", "id", user.get("id"));
        if (questionSettings != null && questionSettings.has("moderation")) {
            moderation = questionSettings.get("moderation");
        }

        // A registrant with no reg_roles falls back to attendee.
        role = registrant.get("reg_roles");
        if (role == null) {
            role = StringKeys.ROLE_ATTENDEE;
        } else {
            String[] roles = role.split(",");
            if (roles != null) {
                role = roles[0];
            }
        }
        questionId = args.getString("questionid");
        fromNotification = args.getBoolean("FROM_NOIFICATION");

        // in case of session, we get the sessionID, for speaker we get a null. When we get a session,
        // we can be speaker or attendee, since an event has multiple sessions and multiple speakers.
        // we check if the speaker ID matches the one for registrant
        if (!StringUtils.isEmpty(sessionId) && role.equalsIgnoreCase(StringKeys.ROLE_SPEAKER)) {
            String registrantId = SessionManager.getRegistrantId(getActivity());
            // Checks that this registrant is linked as a speaker to this session through
            // speaker_session. With no matching row the speaker role does not apply to this
            // session, and the user is treated as an attendee.
            String query = "SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid = " + sessionId + " AND speakers.registrantid= " + registrantId;
            List<FeedItem> trueSpeaker = DataStore.queryList(query);
            if (trueSpeaker == null || trueSpeaker.isEmpty()) {
                role = StringKeys.ROLE_ATTENDEE;
            }
        }
        // A speaker who opened the screen as an attendee is downgraded, but a moderator keeps the
        // moderator role.
        if (speakerAsAttendee && !role.equalsIgnoreCase(StringKeys.ROLE_MODERATOR)) {
            role = StringKeys.ROLE_ATTENDEE;
        }

        // Speakers only see moderated questions when moderation is one-step
        if (role.equalsIgnoreCase(StringKeys.ROLE_SPEAKER) && moderation.equalsIgnoreCase("onestep")) {
            moderated = true;
        }

        // Auto-refresh reloads and compares the whole list each time, so paging is effectively
        // dropped by asking for up to 10000 questions per request.
        autoRefreshEnabled = isAutoRefreshEnabled();
        if (autoRefreshEnabled) {
            pageSize = 10000;
        }

        // bindViews has to run before setupList, which reads the bound fields and starts loading.
        bindViews(rootView);
        setupList(rootView);
        return rootView;
    }

    /**
     * Reads the autorefresh flag again from the settings table. "1" enables polling, and a missing
     * value counts as "0".
     */
    private boolean isAutoRefreshEnabled() {
        return DataStore.findItem("questionsettings", "eventid", eventId).getOrDefault("autorefresh", "0").equals("1") ;
    }

    private void bindViews(View view) {
        askQuestionLayout = (RelativeLayout) view.findViewById(R.id.rel_type_question);
        questionList = (RecyclerView) view.findViewById(R.id.recycle_view_questions);
        profileImage = (RoundedImageView) view.findViewById(R.id.rounded_image_attendee);
        profileImage.setContentDescription(Localizer.getString("general_label_image"));
        typeQuestionText = (TextView) view.findViewById(R.id.tv_type_your_question);
        typeQuestionLayout = (RelativeLayout) view.findViewById(R.id.relative_layout_type_question);
        speakerTopLayout = (RelativeLayout) view.findViewById(R.id.relative_layout_speaker_top);
        emptyText = (TextView) view.findViewById(R.id.tv_question_not_available);
        anonymousImage = (ImageView) view.findViewById(R.id.image_view_anonymous);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        emptyText.setVisibility(View.GONE);
        emptyText.setText(Localizer.getString(StringKeys.KEY_NO_QUESTIONS));
        anonymousImage.setContentDescription(Localizer.getString("general_label_image"));
        speakerListTop = (TextView) view.findViewById(R.id.text_view_speaker_list_top);


        // The moderator and speaker modes share the speaker-questions header, and the attendee
        // mode gets its own. An empty or other mode leaves the layout's text unchanged.
        if (moderation != null && moderation.length() > 0) {
            if (moderation.equalsIgnoreCase(StringKeys.MODERATION_MODERATOR)) {
                speakerListTop.setText(Localizer.getString(StringKeys.KEY_SPEAKER_QUESTIONS));
            } else if (moderation.equalsIgnoreCase(StringKeys.MODERATION_SPEAKER)) {
                speakerListTop.setText(Localizer.getString(StringKeys.KEY_SPEAKER_QUESTIONS));
            } else if (moderation.equalsIgnoreCase(StringKeys.MODERATION_ATTENDEE)) {
                speakerListTop.setText(Localizer.getString(StringKeys.KEY_LIST_TOP_ATTENDEES));
            }
        }
        typeQuestionText.setText(Localizer.getString(StringKeys.KEY_TYPE_YOUR_QUESTION));
        UiHelper.applyLatoFont(typeQuestionText);
        UiHelper.setTextColorById(R.id.tv_type_your_question, Localizer.getColor("textcolor"), view);
        // Tapping the ask area goes to onClick, which opens the question form.
        askQuestionLayout.setOnClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);

        // The new-questions badge starts hidden. showNewContentBadge reveals it when polling finds
        // unseen questions, and tapping it calls reloadFromTop.
        String newQuestionsLabel = Localizer.getString("general_new_questions");
        View newContentView = view.findViewById(R.id.new_content_badge);
        newContentView.setVisibility(View.GONE);
        newContentView.setContentDescription(newQuestionsLabel);
        newContentView.setOnClickListener(this::reloadFromTop);

        TextView newContentLabelTxt = (TextView) newContentView.findViewById(R.id.new_content_badge_label);
        newContentLabelTxt.setText(newQuestionsLabel);
    }

    /**
     * Tap handler for the badge. It hides the badge, stops the timer, forgets the seen IDs and
     * sets firstLoad, so the next result is shown in full instead of being filtered. It then asks
     * for up to 10000 questions and scrolls to the top. The finished load restarts the timer
     * through onLoadFinished.
     */
    private void reloadFromTop(View v) {
        if (v == null) {
            return;
        }
        fadeOut(v);

        stopAutoRefresh();
        seenIds.clear();
        firstLoad = true;
        loadQuestions(0, 10000, viewType, true);
        if (questionList != null) {
            questionList.scrollToPosition(0);
        }

    }


    private void fadeOut(View v) {
        if (v == null) {
            return;
        }
        // Fades from fully opaque to transparent over 300 ms. setFillAfter keeps the last,
        // transparent frame, and the view is set to GONE at once, so it stops taking space and
        // clicks immediately.
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0.0f);
        fadeOut.setDuration(300);
        fadeOut.setFillAfter(true);
        v.startAnimation(fadeOut);
        v.setVisibility(View.GONE);
    }


    /**
     * Called when refreshed
     */

    private void onRefreshRequested() {
        // Swipe-to-refresh handler. It does the same reset as reloadFromTop, but loads one page of
        // pageSize without the progress bar, because the swipe spinner is already showing.
        // Offline, the spinner is stopped and a no-connection snackbar is shown instead, and the
        // list is left as it is.
        stopAutoRefresh();
        hideNewContentBadge();
        seenIds.clear();
        firstLoad = true;
        if (NetworkUtils.isOnline(getActivity())) {
            loadQuestions(0, pageSize, viewType, false);
        } else {
            swipeRefresh.setRefreshing(false);
            Snackbar.make(rootView, Localizer.getString(StringKeys.KEY_NO_INTERNET), Snackbar.LENGTH_LONG).show();
        }
    }


    /**
     * Sets the background and the toolbar title once the view exists
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Requires the host activity to be a TCActivity, whose toolbar takes the title. A null
        // title leaves the toolbar unchanged.
        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey));

        String title = getHtmlTitle();

        // Before API 24 (N) only the one-argument Html.fromHtml exists. From N on, the overload
        // with the legacy mode flag is used.
        if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT) {

            if (title != null) {
                ((TCActivity) getActivity()).getToolbar().setTitle(Html.fromHtml(title));
            }

        } else {
            if (title != null) {
                ((TCActivity) getActivity()).getToolbar().setTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        /**
         *
         *          sort
         *          info
         *          toggle
         */

        filterItem = menu.add(Menu.NONE, 2361, 0, Localizer.getString("session_action_filter"));
        // The filter item is added for every role and always shown in the bar. Its id 2361 opens
        // the sort dialog.
        filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        filterItem.setIcon(UiHelper.getTintedDrawable(getActivity(), R.drawable.icon_sessionfilter,
                Localizer.getColor("navigationColor")));

        // The info item is added for any non-attendee, and for attendees only when likes or
        // dislikes are enabled. For example, an attendee with allowlike=0 and allowdislike=0 gets
        // no info item, so infoItem stays null and the visibility blocks that need both items do
        // nothing.
        boolean allowReaction = questionSettings.getOrDefault("allowlike", "0").equals("1") ||
                questionSettings.getOrDefault("allowdislike", "0").equals("1");
        if (!role.equalsIgnoreCase(StringKeys.ROLE_ATTENDEE) || allowReaction) {
            infoItem = menu.add(Menu.NONE, 2362, 1, Localizer.getString(StringKeys.KEY_INFO));
            infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            infoItem.setIcon(UiHelper.getTintedDrawable(getActivity(), R.drawable.navbar_icon_info,
                    Localizer.getColor("navigationColor")));
        }
        // The moderation toggle exists for moderators whenever moderation is not "none", and for
        // speakers only when it is "none". Attendees never get it, so moderateItem can be null.
        if (role.equalsIgnoreCase("moderator") && !moderation.equalsIgnoreCase("none")) {
            moderateItem = menu.add(Menu.NONE, 2363, 2, Localizer.getString(StringKeys.KEY_MODERATION_OFF));
            moderateItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            if (role.equalsIgnoreCase(StringKeys.ROLE_SPEAKER) && moderation.equalsIgnoreCase("none")) {
                moderateItem = menu.add(Menu.NONE, 2363, 2, Localizer.getString(StringKeys.KEY_MODERATION_OFF));
                moderateItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }

        // Applies a hide decided earlier by loadQuestions when the settings row had no
        // displayquestions, because the menu can be rebuilt after that load.
        if (!showMenuItems && filterItem != null && infoItem != null) {
            filterItem.setVisible(false);
            infoItem.setVisible(false);

            if (moderateItem != null) {
                moderateItem.setVisible(false);
            }
        }
        // A notification view shows a single question, so sorting is not offered.
        if (fromNotification) {
            if (filterItem != null) {
                filterItem.setVisible(false);
            }
        }

        // Only while the menu is visible does this recompute moderated, turn auto-refresh on for
        // the all view and off for any other, and reload. This runs every time the menu is
        // rebuilt.
        if (menuReady) {
            moderated = role.equalsIgnoreCase(StringKeys.ROLE_SPEAKER) && moderation.equalsIgnoreCase("onestep");
            if (viewType.equals(StringKeys.VIEW_TYPE_ALL)) {
                enableAutoRefresh();
            } else {
                disableAutoRefresh();
            }
            reloadAdapter();
        }
    }

    @Override
    public void onDestroyView() {
        // Drops the view and menu references once the view is gone. The questions list, role and
        // settings stay on the instance for when the view is recreated.
        super.onDestroyView();
        anonymousImage = null;
        adapter = null;
        listAdapter = null;
        progressBar = null;
        questionList = null;
        speakerTopLayout = null;
        typeQuestionLayout = null;
        askQuestionLayout = null;
        profileImage = null;
        swipeRefresh = null;
        emptyText = null;
        speakerListTop = null;
        typeQuestionText = null;
        moderateItem = null;
        filterItem = null;
        infoItem = null;
        rootView = null;
    }

    /**
     * Popular turns auto-refresh off, which also sets pageSize back to 20. Newest turns it on
     * unless moderated. Each choice ends in a full reload from offset 0.
     */
    private void showSortMenu() {
        List<SortOption> items = new ArrayList<>(2);
        items.add(new SortOption(0, Localizer.getString(StringKeys.KEY_FILTER_POPULAR)));
        items.add(new SortOption(1, Localizer.getString(StringKeys.KEY_FILTER_LATEST)));

        DialogHelper.showOptionsDialog(getContext(), items, (id, label) -> {
            switch (id) {
                case 0: // popular
                    disableAutoRefresh();
                    viewType = StringKeys.VIEW_TYPE_POPULAR;
                    reloadAdapter();
                    break;
                case 1: // newest
                    if (moderated) {
                        disableAutoRefresh();
                    } else {
                        enableAutoRefresh();
                    }
                    viewType = StringKeys.VIEW_TYPE_ALL;
                    reloadAdapter();
                    break;
            }
        });
    }

    /**
     * Resets the moderation toggle, empties the shared list and swaps in a new adapter built with
     * the current role, settings and pageSize, then loads from offset 0 with the progress bar. A
     * fresh adapter picks up any pageSize changed by enableAutoRefresh or disableAutoRefresh.
     * listAdapter must already exist; setupList creates one before its first call.
     */
    private void reloadAdapter() {
        if (filterToggled) {
            filterToggled = false;
            updateSortTitle();
        }
        questions.clear();
        listAdapter.setItems(questions, false);
        // Detaching first makes the RecyclerView drop the old adapter's views before the new
        // adapter is attached.
        questionList.setAdapter(null);

        adapter = new QuestionAdapter(questions, getActivity(), this, role, questionSettings, pageSize);
        listAdapter = adapter;
        questionList.setAdapter(adapter);
        loadQuestions(0, pageSize, viewType, true);
    }

    private void updateSortTitle() {
        // Does nothing when no moderation item was added for this role.
        if (moderateItem == null) {
            return;
        }
        if (filterToggled) {
            moderateItem.setTitle(Localizer.getString(StringKeys.KEY_MODERATION_ON));
        } else {
            moderateItem.setTitle(Localizer.getString(StringKeys.KEY_MODERATION_OFF));
        }
    }


    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Every loader ID gets the same QuestionLoader type. What it runs is carried in the
        // AsyncInputOperations parcel stored under addQuestionRequestObject, whose ID matches the
        // loader ID used by the request methods. Without args the loader is given null operations.
        AsyncInputOperations inputOpsObj = null;
        if (args != null) {
            inputOpsObj = args.getParcelable("addQuestionRequestObject");
        }
        return new QuestionLoader<>(getActivity(), new ApiClient(getActivity()), inputOpsObj);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // A null result and a String result both count as failures. The first shows a generic
        // message and the second shows the returned text. In both cases the list is left
        // untouched, and the auto-refresh timer is not restarted.
        if (data == null) {
            Snackbar.make(rootView, Localizer.getString("general_alert_message_something_wrong"), Snackbar.LENGTH_SHORT).show();
            return;
        }
        if (data instanceof String) {
            Snackbar.make(rootView, data.toString(), Snackbar.LENGTH_SHORT).show();
            return;
        }

        // Routes by loader ID: 100015 is a local database result, 10003 a page of questions and
        // 10033 the single notification question. The rest are vote, answered, status,
        // external-screen and marked updates. Only 10003 and 10033 restart the auto-refresh timer,
        // so polling goes on load by load.
        switch (loader.getId()) {
            case 100015:
                onLocalQuestionsLoaded(data);
                break;
            case 10003:
            case 10033:
                onQuestionsLoaded(data);
                if (autoRefreshEnabled) {
                    startAutoRefresh();
                }
                break;
            // 10004 (like) and 10006 (dislike) record the user's vote type on the item. 10005 and
            // 10007 clear it with null.
            case 10004:
                applyVote(data, "like");
                break;
            case 10005:
                applyVote(data, null);
                break;
            case 10006:
                applyVote(data, "dislike");
                break;
            case 10007:
                applyVote(data, null);
                break;
            case 10008:
                onAnsweredChanged(data);
                break;
            // 10009, 10010, 10011 and 100018 all copy the returned question status onto the
            // matching item.
            case 10009:
                onStatusChanged(data);
                break;
            case 10010:
                onStatusChanged(data);
                break;
            case 10011:
                onStatusChanged(data);
                break;
            case 10012:
                updateExternalScreenFlag(data);
                break;
            case 10013:
                onQuestionMarked(data);
                break;
            case 10016:
                updateExternalScreenFlag(data);
                break;
            case 100017:
                onAnsweredChanged(data);
                break;
            case 100018:
                onStatusChanged(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }


    @Override
    public void sendUnlikeRequest(Object target) {
        FeedItem item = (FeedItem) target;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addRequestParams(params);
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", item.get("id")));

        QuestionRequestObject questionRequest = new QuestionRequestObject(params, true);
        AsyncInputOperations asyncOps = new AsyncInputOperations(10005, questionRequest);
        final Bundle questionBundle = new Bundle();
        questionBundle.putParcelable("addQuestionRequestObject", asyncOps);
        Loader<Object> questLoader = getActivity().getSupportLoaderManager().getLoader(10005);
        if (questLoader == null) {
            getActivity().getSupportLoaderManager().initLoader(10005, questionBundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().restartLoader(10005, questionBundle, this).forceLoad();
        }
    }

    @Override
    public void sendLikeRequest(Object target) {
        FeedItem item = (FeedItem) target;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addRequestParams(params);
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", item.get("id")));

        QuestionRequestObject questionRequest = new QuestionRequestObject(params, true);
        AsyncInputOperations asyncOps = new AsyncInputOperations(10004, questionRequest);
        final Bundle questionBundle = new Bundle();
        questionBundle.putParcelable("addQuestionRequestObject", asyncOps);
        Loader<Object> questLoader = getActivity().getSupportLoaderManager().getLoader(10004);
        if (questLoader == null) {
            getActivity().getSupportLoaderManager().initLoader(10004, questionBundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().restartLoader(10004, questionBundle, this).forceLoad();
        }
    }

    @Override
    public void sendDislikeRequest(Object target) {
        FeedItem item = (FeedItem) target;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addRequestParams(params);
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", item.get("id")));

        QuestionRequestObject questionRequest = new QuestionRequestObject(params, true);
        AsyncInputOperations asyncOps = new AsyncInputOperations(10006, questionRequest);
        final Bundle questionBundle = new Bundle();
        questionBundle.putParcelable("addQuestionRequestObject", asyncOps);
        Loader<Object> questLoader = getActivity().getSupportLoaderManager().getLoader(10006);
        if (questLoader == null) {
            getActivity().getSupportLoaderManager().initLoader(10006, questionBundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().restartLoader(10006, questionBundle, this).forceLoad();
        }
    }

    @Override
    public void sendUndislikeRequest(Object target) {
        FeedItem item = (FeedItem) target;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addRequestParams(params);
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", item.get("id")));

        QuestionRequestObject questionRequest = new QuestionRequestObject(params, true);
        AsyncInputOperations asyncOps = new AsyncInputOperations(10007, questionRequest);
        final Bundle questionBundle = new Bundle();
        questionBundle.putParcelable("addQuestionRequestObject", asyncOps);
        Loader<Object> questLoader = getActivity().getSupportLoaderManager().getLoader(10007);
        if (questLoader == null) {
            getActivity().getSupportLoaderManager().initLoader(10007, questionBundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().restartLoader(10007, questionBundle, this).forceLoad();
        }
    }

    @Override
    public void sendMarkAnsweredRequest(Object target) {
        FeedItem item = (FeedItem) target;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addRequestParams(params);
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", item.get("id")));

        QuestionRequestObject questionRequest = new QuestionRequestObject(params, true);
        AsyncInputOperations asyncOps = new AsyncInputOperations(10008, questionRequest);
        final Bundle questionBundle = new Bundle();
        questionBundle.putParcelable("addQuestionRequestObject", asyncOps);
        Loader<Object> questLoader = getActivity().getSupportLoaderManager().getLoader(10008);
        if (questLoader == null) {
            getActivity().getSupportLoaderManager().initLoader(10008, questionBundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().restartLoader(10008, questionBundle, this).forceLoad();
        }
    }

    /**
     * Set the question as answered or unanswered
     */
    @Override
    public void sendUnmarkAnsweredRequest(Object target) {
        FeedItem item = (FeedItem) target;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addRequestParams(params);
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", item.get("id")));

        QuestionRequestObject questionRequest = new QuestionRequestObject(params, true);
        AsyncInputOperations asyncOps = new AsyncInputOperations(100017, questionRequest);
        final Bundle questionBundle = new Bundle();
        questionBundle.putParcelable("addQuestionRequestObject", asyncOps);
        Loader<Object> questLoader = getActivity().getSupportLoaderManager().getLoader(100017);
        if (questLoader == null) {
            getActivity().getSupportLoaderManager().initLoader(100017, questionBundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().restartLoader(100017, questionBundle, this).forceLoad();
        }
    }

    @Override
    public void sendApproveRequest(Object target) {

        FeedItem item = (FeedItem) target;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addRequestParams(params);
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", item.get("id")));

        QuestionRequestObject questionRequest = new QuestionRequestObject(params, true);
        AsyncInputOperations asyncOps = new AsyncInputOperations(10009, questionRequest);
        final Bundle questionBundle = new Bundle();
        questionBundle.putParcelable("addQuestionRequestObject", asyncOps);
        Loader<Object> questLoader = getActivity().getSupportLoaderManager().getLoader(10009);
        if (questLoader == null) {
            getActivity().getSupportLoaderManager().initLoader(10009, questionBundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().restartLoader(10009, questionBundle, this).forceLoad();
        }
    }

    /**
     * Take back the question's approval
     */

    @Override
    public void sendUnapproveRequest(Object target) {
        FeedItem item = (FeedItem) target;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addRequestParams(params);
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", item.get("id")));

        QuestionRequestObject questionRequest = new QuestionRequestObject(params, true);
        AsyncInputOperations asyncOps = new AsyncInputOperations(100018, questionRequest);
        final Bundle questionBundle = new Bundle();
        questionBundle.putParcelable("addQuestionRequestObject", asyncOps);
        Loader<Object> questLoader = getActivity().getSupportLoaderManager().getLoader(100018);
        if (questLoader == null) {
            getActivity().getSupportLoaderManager().initLoader(100018, questionBundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().restartLoader(100018, questionBundle, this).forceLoad();
        }
    }

    /**
     * Mark the question as asked
     */

    @Override
    public void sendMarkAskedRequest(Object target) {
        FeedItem item = (FeedItem) target;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addRequestParams(params);
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", item.get("id")));

        QuestionRequestObject questionRequest = new QuestionRequestObject(params, true);
        AsyncInputOperations asyncOps = new AsyncInputOperations(10013, questionRequest);
        final Bundle questionBundle = new Bundle();
        questionBundle.putParcelable("addQuestionRequestObject", asyncOps);
        Loader<Object> questLoader = getActivity().getSupportLoaderManager().getLoader(10013);
        if (questLoader == null) {
            getActivity().getSupportLoaderManager().initLoader(10013, questionBundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().restartLoader(10013, questionBundle, this).forceLoad();
        }
    }

    /**
     * Update the question's "showonexternalscreen" field
     */

    @Override
    public void sendShowOnExternalRequest(Object target) {
        FeedItem item = (FeedItem) target;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addRequestParams(params);
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", item.get("id")));

        QuestionRequestObject questionRequest = new QuestionRequestObject(params, true);
        AsyncInputOperations asyncOps = new AsyncInputOperations(10012, questionRequest);
        final Bundle questionBundle = new Bundle();
        questionBundle.putParcelable("addQuestionRequestObject", asyncOps);
        Loader<Object> questLoader = getActivity().getSupportLoaderManager().getLoader(10012);
        if (questLoader == null) {
            getActivity().getSupportLoaderManager().initLoader(10012, questionBundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().restartLoader(10012, questionBundle, this).forceLoad();
        }
    }

    @Override
    public void sendForwardToSpeakerRequest(Object target) {
        FeedItem item = (FeedItem) target;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addRequestParams(params);
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", item.get("id")));

        QuestionRequestObject questionRequest = new QuestionRequestObject(params, true);
        AsyncInputOperations asyncOps = new AsyncInputOperations(10011, questionRequest);
        final Bundle questionBundle = new Bundle();
        questionBundle.putParcelable("addQuestionRequestObject", asyncOps);
        Loader<Object> questLoader = getActivity().getSupportLoaderManager().getLoader(10011);
        if (questLoader == null) {
            getActivity().getSupportLoaderManager().initLoader(10011, questionBundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().restartLoader(10011, questionBundle, this).forceLoad();
        }
    }

    @Override
    public void sendUnshowOnExternalRequest(Object target) {
        FeedItem item = (FeedItem) target;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addRequestParams(params);
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", item.get("id")));

        QuestionRequestObject questionRequest = new QuestionRequestObject(params, true);
        AsyncInputOperations asyncOps = new AsyncInputOperations(10016, questionRequest);
        final Bundle questionBundle = new Bundle();
        questionBundle.putParcelable("addQuestionRequestObject", asyncOps);
        Loader<Object> questLoader = getActivity().getSupportLoaderManager().getLoader(10016);
        if (questLoader == null) {
            getActivity().getSupportLoaderManager().initLoader(10016, questionBundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().restartLoader(10016, questionBundle, this).forceLoad();
        }
    }

    @Override
    public void sendDenyRequest(Object target) {
        FeedItem item = (FeedItem) target;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addRequestParams(params);
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", item.get("id")));

        QuestionRequestObject questionRequest = new QuestionRequestObject(params, true);
        AsyncInputOperations asyncOps = new AsyncInputOperations(10010, questionRequest);
        final Bundle questionBundle = new Bundle();
        questionBundle.putParcelable("addQuestionRequestObject", asyncOps);
        Loader<Object> questLoader = getActivity().getSupportLoaderManager().getLoader(10010);
        if (questLoader == null) {
            getActivity().getSupportLoaderManager().initLoader(10010, questionBundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().restartLoader(10010, questionBundle, this).forceLoad();
        }
    }

    /**
     * Adds login, hashversion 2, a hash computed from the current timestamp, that same timestamp
     * and the registrant ID, but only when a login is stored. For a guest the list comes back
     * unchanged. It returns the list it was given.
     */
    private List<ParcelableNameValuePair> addRequestParams(List<ParcelableNameValuePair> params) {
        String currentTimestamp = TimeUtils.getTimestamp();
        String login = SessionManager.getLogin(getContext());
        if (!StringUtils.isEmpty(login)) {
            params.add(new ParcelableNameValuePair("login", login));
            params.add(new ParcelableNameValuePair("hashversion", "2"));
            params.add(new ParcelableNameValuePair("hash",
                    SessionManager.computeHash(getContext(), currentTimestamp)));
            params.add(new ParcelableNameValuePair("currenttimestamp", currentTimestamp));
            FeedItem user = SessionManager.getCurrentUser(getActivity());
            params.add(new ParcelableNameValuePair("registrant", user.get("id")));
        }

        return params;
    }

    /**
     * Request a page of questions from the server
     */


    private void requestQuestions(int offset, int limit, String viewType, boolean barVisible) {

        if (offset == 0 && barVisible) {
            progressBar.setVisibility(View.VISIBLE);
        }

        List<ParcelableNameValuePair> listPairs = new ArrayList<>();
        if (sessionId != null) {
            listPairs.add(new ParcelableNameValuePair("sessionid", sessionId));
        }
        if (speakerId != null) {
            listPairs.add(new ParcelableNameValuePair("speakerid", speakerId));
        }
        listPairs.add(new ParcelableNameValuePair("offset", offset + ""));
        listPairs.add(new ParcelableNameValuePair("limit", limit + ""));
        listPairs.add(new ParcelableNameValuePair("eventid", eventId));
        listPairs.add(new ParcelableNameValuePair("viewtype", viewType));
        listPairs.add(new ParcelableNameValuePair("moderated", moderated ? "1" : "0"));

        FeedItem user = SessionManager.getCurrentUser(getActivity());

        listPairs.add(new ParcelableNameValuePair("registrant", user.get("id")));
        QuestionRequestObject questionRequest = new QuestionRequestObject(listPairs, false);
        AsyncInputOperations asyncOps = new AsyncInputOperations(10003, questionRequest);
        final Bundle questionBundle = new Bundle();
        questionBundle.putParcelable("addQuestionRequestObject", asyncOps);
        FragmentActivity activity = getActivity();
        // The parameters are built first, but nothing is requested once the fragment is detached.
        // This path can also be reached from the timer's posted poll.
        if(activity == null) {
            return;
        }
        Loader<Object> questLoader = activity.getSupportLoaderManager().getLoader(10003);
        if (questLoader == null) {
            activity.getSupportLoaderManager().initLoader(10003, questionBundle, this).forceLoad();
        } else {
            activity.getSupportLoaderManager().restartLoader(10003, questionBundle, this).forceLoad();
        }
    }

    /**
     * Loader 10033 fetches one question by qId. It sends the device ID and the all view type but
     * no login params, and its result goes through onQuestionsLoaded like a page.
     */
    private void requestQuestionById(String questionId) {

        List<ParcelableNameValuePair> listPairs = new ArrayList<>();
        listPairs.add(new ParcelableNameValuePair("qId", questionId));
        listPairs.add(new ParcelableNameValuePair("eventid", eventId));
        listPairs.add(new ParcelableNameValuePair("udid", DeviceUtils.getDeviceId(getContext())));
        listPairs.add(new ParcelableNameValuePair("viewtype", StringKeys.VIEW_TYPE_ALL));
        QuestionRequestObject questionRequest = new QuestionRequestObject(listPairs, false);
        AsyncInputOperations asyncOps = new AsyncInputOperations(10033, questionRequest);
        final Bundle questionBundle = new Bundle();
        questionBundle.putParcelable("addQuestionRequestObject", asyncOps);
        Loader<Object> questLoader = getActivity().getSupportLoaderManager().getLoader(10033);
        if (questLoader == null) {
            getActivity().getSupportLoaderManager().initLoader(10033, questionBundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().restartLoader(10033, questionBundle, this).forceLoad();
        }
    }


    /**
     * A java.util.Timer runs its tasks on a background thread, so the task only posts
     * pollQuestions to handler. handler is bound to the thread that created the fragment, where
     * the views and the list are used.
     */
    Timer refreshTimer;
    TimerTask refreshTask;
    final Handler handler = new Handler();
    /**
     * While true, the next onResume does not restart the timer. It starts true and is set again
     * before the ask screen opens and in enableAutoRefresh.
     */
    boolean skipResume = true;


    /**
     * Single entry point for every list load. Notification mode loads just the one question.
     * Online mode asks the server, subject to the display setting for attendees. Offline mode
     * builds a query on the local question table using the same limit and offset.
     */
    private void loadQuestions(int offset, int limit, String viewType, boolean showVisiblePB) {
        // Notification mode hides the input and speaker header, so only the requested question is
        // shown.
        if (fromNotification && !StringUtils.isEmpty(questionId)) {
            if (filterItem != null) {
                filterItem.setVisible(false);
            }
            typeQuestionLayout.setVisibility(View.GONE);
            speakerTopLayout.setVisibility(View.GONE);
            if (NetworkUtils.isOnline()) {
                progressBar.setVisibility(View.VISIBLE);
                requestQuestionById(questionId);
            } else {
                // fetch the notification's question locally
                String questionLocalQry = "Select * from question WHERE id = " + DatabaseUtils.sqlEscapeString(questionId);

                // Moderated users see the local copy only if it has one of the moderated statuses
                // or is answered.
                if (moderated) {
                    // filter the moderated questions
                    questionLocalQry = "Select * from question WHERE id = "
                            + DatabaseUtils.sqlEscapeString(questionId) +
                            " AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' " +
                            "OR  question_questionstatus= 'senttospeaker'  " +
                            "OR question_answer='1' " +
                            "OR  question_questionstatus= 'denied' ) ";
                }

                QuestionRequestObject questionRequest = new QuestionRequestObject(questionLocalQry);
                AsyncInputOperations asyncOps = new AsyncInputOperations(100015, questionRequest);
                final Bundle questionBundle = new Bundle();
                questionBundle.putParcelable("addQuestionRequestObject", asyncOps);
                Loader<Object> questLoader = getActivity().getSupportLoaderManager().getLoader(100015);
                if (questLoader == null) {
                    getActivity().getSupportLoaderManager().initLoader(100015, questionBundle, this).forceLoad();
                } else {
                    getActivity().getSupportLoaderManager().restartLoader(100015, questionBundle, this).forceLoad();
                }
            }
        } else if (NetworkUtils.isOnline(getActivity())) {
            // Without a settings row nothing is requested and the list keeps its current contents.
            if (questionSettings != null) {
                if (questionSettings.has("displayquestions")) {
                    // Attendees see questions only when displayquestions is "1". Moderators and
                    // speakers always load.
                    if (role.equalsIgnoreCase(StringKeys.ROLE_ATTENDEE)) {
                        if (questionSettings.get("displayquestions").equalsIgnoreCase("1")) {
                            requestQuestions(offset, limit, viewType, showVisiblePB);
                        } else {
                            questionList.setVisibility(View.INVISIBLE);
                            emptyText.setVisibility(View.VISIBLE);
                            if (!(filterItem == null || infoItem == null)) {
                                filterItem.setVisible(false);
                                infoItem.setVisible(false);
                                if (moderateItem != null) {
                                    moderateItem.setVisible(false);
                                }
                            }
                        }
                    } else {
                        requestQuestions(offset, limit, viewType, showVisiblePB);
                    }
                } else {
                    // With no displayquestions field no role loads anything. showMenuItems is
                    // cleared so that a menu built later also hides its items.
                    questionList.setVisibility(View.INVISIBLE);
                    emptyText.setVisibility(View.VISIBLE);
                    if (!(filterItem == null || infoItem == null)) {
                        filterItem.setVisible(false);
                        infoItem.setVisible(false);
                        if (moderateItem != null) {
                            moderateItem.setVisible(false);
                        }
                    }
                    showMenuItems = false;
                }

            }


        } else {
            // LOCAL DATABASE
            String sqlQuery = "";

            // Offline popular order puts unanswered questions first (question_answer ascending),
            // then orders by like_count minus dislike_count descending, then newest first. For
            // example, 7 likes and 2 dislikes (popularity 5) rank above 3 likes and 0 dislikes
            // (popularity 3).
            if (viewType.equalsIgnoreCase("popular")) {
                if (sessionId != null) {
                    sqlQuery = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_sessionid = " + sessionId + "  ORDER BY " +
                            "question_answer ASC, popularity DESC,question_timestampcreated DESC " +
                            " LIMIT " + limit + " OFFSET " + offset;
                    if (moderated) {
                        sqlQuery = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_sessionid = " + sessionId + " " +
                                "AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' " +
                                "OR  question_questionstatus= 'senttospeaker'  " +
                                "OR question_answer='1' " +
                                "OR  question_questionstatus= 'denied' ) " + " ORDER BY " +
                                "question_answer ASC, popularity DESC,question_timestampcreated DESC " +
                                " LIMIT " + limit + " OFFSET " + offset;
                    }


                }
                // When both sessionId and speakerId are set, this speaker query replaces the
                // session query because it is assigned second. The same precedence holds in the
                // newest branch.
                if (speakerId != null) {
                    sqlQuery = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_speakerid= " + speakerId + "  ORDER BY " +
                            "question_answer ASC, popularity DESC,question_timestampcreated DESC " +
                            " LIMIT " + limit + " OFFSET " + offset;
                    if (moderated) {
                        sqlQuery = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_speakerid= " + speakerId + " " +
                                "AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' " +
                                "OR  question_questionstatus= 'senttospeaker'  " +
                                "OR question_answer='1' " +
                                "OR  question_questionstatus= 'denied' ) " + " ORDER BY " +
                                "question_answer ASC, popularity DESC,question_timestampcreated DESC " +
                                " LIMIT " + limit + " OFFSET " + offset;
                    }
                }
            } else {
                // The offline newest order is by creation timestamp only, latest first.
                if (sessionId != null) {
                    sqlQuery = "Select * from question WHERE  question_sessionid = " + sessionId + "  ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offset;
                    if (moderated) {
                        sqlQuery = "Select * from question WHERE  question_sessionid = " + sessionId
                                + " AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' " +
                                "OR  question_questionstatus= 'senttospeaker'  " +
                                "OR question_answer='1' " +
                                "OR  question_questionstatus= 'denied' ) " +
                                "  ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offset;
                    }
                }
                if (speakerId != null) {
                    sqlQuery = "Select * from question WHERE  question_speakerid= " + speakerId + " ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offset;
                    if (moderated) {
                        sqlQuery = "Select * from question WHERE  question_speakerid= " + speakerId +
                                " AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' " +
                                "OR  question_questionstatus= 'senttospeaker'  " +
                                "OR question_answer='1' " +
                                "OR  question_questionstatus= 'denied' )  ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offset;
                    }

                }
            }
            // Offline results come back as loader 100015 and are handled by
            // onLocalQuestionsLoaded.
            QuestionRequestObject questionRequest = new QuestionRequestObject(sqlQuery);
            AsyncInputOperations asyncOps = new AsyncInputOperations(100015, questionRequest);
            final Bundle questionBundle = new Bundle();
            questionBundle.putParcelable("addQuestionRequestObject", asyncOps);
            Loader<Object> questLoader = getActivity().getSupportLoaderManager().getLoader(100015);
            if (questLoader == null) {
                getActivity().getSupportLoaderManager().initLoader(100015, questionBundle, this).forceLoad();
            } else {
                getActivity().getSupportLoaderManager().restartLoader(100015, questionBundle, this).forceLoad();
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Only the ask layout is handled. It opens the ask screen with the session, event and
        // speaker IDs and whether anonymous questions are allowed. The title is the session name
        // when a session with a name is shown, and otherwise the speaker name.
        if (v.getId() == R.id.rel_type_question) {
            String anonymous = DataStore.findItem("questionsettings", "eventid", EventSession.getInstance().getEventId()).getOrDefault("allowanonymous", "0", false);
            Intent intent = new Intent();
            intent.putExtra("sessionid", sessionId);
            intent.putExtra("eventid", eventId);
            intent.putExtra("speakerid", speakerId);
            intent.putExtra("anonymous", anonymous.equalsIgnoreCase("1"));
            String title = "";
            if (sessionId != null && !StringUtils.isEmpty(sessionName)) {
                title = sessionName;
            } else {
                title = speakerName;
            }
            // Keeps onResume from restarting the timer on return, because onActivityResult reloads
            // and the finished load restarts it. Clearing seenIds makes the next poll seed it
            // again from the local table.
            skipResume = true;
            seenIds.clear();
            ActivityNavigator.startScreenForResult(getActivity(), intent, ActivityNavigator.REQUEST_CODE_ASK, title);
            if (filterToggled) {
                filterToggled = false;
                updateSortTitle();
            }
        }
    }


    @Override
    public boolean onBackPressed() {
        // Back first leaves moderation mode and consumes the press. Only a press with the toggle
        // off goes on to the superclass.
        if (filterToggled) {
            filterToggled = false;
            updateSortTitle();
            adapter.setModerationVisible(filterToggled);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * IDs of questions already known. In auto-refresh, any loaded question whose ID is not in this
     * set counts as new. pollQuestions fills the set from the local table only when it is empty.
     */
    HashSet<String> seenIds = new HashSet<>();
    /**
     * While true, the next auto-refresh result is shown in full and not compared with seenIds. It
     * is set again by refresh, reloadFromTop, enableAutoRefresh, onPause and onClick paths.
     */
    boolean firstLoad = true;

    @Override
    public void loadMore(int offset, int limit) {
        // Used for later pages and by the poll, and never shows the progress bar.
        loadQuestions(offset, limit, viewType, false);
    }

    /**
     * A badge that is already hidden is faded and set GONE again, which has no visible effect.
     */
    private void hideNewContentBadge() {
        if (rootView != null) {
            View v = rootView.findViewById(R.id.new_content_badge);
            fadeOut(v);
        }
    }

    public void showNewContentBadge() {
        if (rootView != null) {
            View v = rootView.findViewById(R.id.new_content_badge);
            // Animates only when the badge is not already visible, so repeated polls that find new
            // items do not restart the fade-in.
            if (v.getVisibility() != View.VISIBLE) {
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(300);
                fadeIn.setFillAfter(true);
                v.startAnimation(fadeIn);
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Seeds seenIds from the local question rows of this event on the first poll after a reset,
     * then reloads everything from offset 0. A database error is printed and ignored and leaves
     * seenIds empty, so the next poll tries again. try-with-resources closes the cursor in every
     * case.
     */
    private void pollQuestions() {
        if (seenIds.size() == 0) {
            try (Cursor cur = DataStore.getDatabase().rawQuery("SELECT id FROM question WHERE eventid = ?", new String[]{eventId})) {
                while (cur.moveToNext()) {
                    seenIds.add(cur.getString(cur.getColumnIndex("id")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        loadMore(0, 10000);
    }


    /**
     * Schedules a single run 10000 ms later rather than a repeating one. The next run is scheduled
     * when a list load finishes in onLoadFinished. Any earlier timer and task are cancelled first,
     * so at most one poll is pending.
     */
    private void startAutoRefresh() {
        if (!autoRefreshEnabled) {
            return;
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = new Timer();
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(QuestionListFragment2.this::pollQuestions);
            }
        };
        refreshTimer.schedule(refreshTask, 10000);
    }

    /**
     * Does nothing while auto-refresh is off, which is why disableAutoRefresh calls it before
     * clearing the flag.
     */
    private void stopAutoRefresh() {
        if (!autoRefreshEnabled) {
            return;
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        refreshTask = null;
        refreshTimer = null;
    }

    private void disableAutoRefresh() {
        // Going back to paged loading also hides the badge and cancels any pending poll.
        pageSize = 20;
        hideNewContentBadge();
        stopAutoRefresh();
        autoRefreshEnabled = false;
    }

    /**
     * Re-reads the event setting, so choosing newest for an event without autorefresh=1 leaves
     * polling off and startAutoRefresh returns early. pageSize is raised to 10000 either way.
     */
    private void enableAutoRefresh() {
        pageSize = 10000;
        seenIds.clear();
        skipResume = true;
        firstLoad = true;
        autoRefreshEnabled = isAutoRefreshEnabled();

        startAutoRefresh();
    }


    /**
     * When the list is not empty, it resets the moderation toggle title and confirms the mark with
     * a snackbar. The item itself is not changed.
     */
    private void onQuestionMarked(Object data) {
        if (data == null) {
            return;
        }
        FeedItem updated = ((FeedItem) data);

        if (questions.size() > 0) {
            for (FeedItem item : questions) {
                String id = updated.get("id");
                if (id != null) {
                    if (id.equalsIgnoreCase(item.get("id"))) {
                        break;
                    }
                }
            }
            filterToggled = false;
            updateSortTitle();
            Snackbar.make(rootView, Localizer.getString(StringKeys.KEY_QUESTION_MARKED), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the first item with the same id, compared case-insensitively, and replaces its counts
     * with whatever the server returned instead of adjusting them locally. It also stores the vote
     * type, or null to clear it, and then hands the list back to the adapter.
     */
    private void applyVote(Object data, @Nullable String type) {
        if (data == null) {
            return;
        }
        FeedItem updated = ((FeedItem) data);
        if (questions.size() > 0) {
            for (FeedItem item : questions) {
                String id = updated.get("id");
                if (id != null) {
                    if (id.equalsIgnoreCase(item.get("id"))) {
                        String likes = updated.get("like_count");
                        String dislikes = updated.get("dislike_count");
                        item.data.put("like_dislike", type);
                        item.data.put("like_count", likes);
                        item.data.put("dislike_count", dislikes);
                        break;
                    }
                }
            }
            listAdapter.setItems(questions, false);
        }
    }

    /**
     * Handles both page loads and the single-question load. The offset is read back from the
     * request's own params to tell whether this result starts a new list.
     */
    private void onQuestionsLoaded(Object data) {
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        String offset = "";

        if (data != null) {
            QuestionRequestObject questionRequestObject = ((QuestionRequestObject) data);
            if (questionRequestObject.getResult() != null) {
                questionList.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.INVISIBLE);
                swipeRefresh.setEnabled(true);
                List<ParcelableNameValuePair> params = questionRequestObject.getParams();
                for (ParcelableNameValuePair nameValuePair : params) {
                    if (nameValuePair.getName().equalsIgnoreCase("offset")) {
                        offset = nameValuePair.getValue();
                        break;
                    }
                }
                // A result arrived, so the menu items hidden by an earlier empty list are shown
                // again, but only when both the filter and info items exist.
                if (!(filterItem == null || infoItem == null)) {
                    filterItem.setVisible(true);
                    infoItem.setVisible(true);
                    if (moderateItem != null) {
                        moderateItem.setVisible(true);
                    }
                }
                if (fromNotification) {
                    if (filterItem != null) {
                        filterItem.setVisible(false);
                    }
                }
                List<FeedItem> feedItems = (List<FeedItem>) questionRequestObject.getResult();
                if (feedItems != null) {
                    // In auto-refresh each result is the whole list and replaces questions. After
                    // the first load, items whose ID is not in seenIds are removed from the shown
                    // list and the badge is raised. For example, with seenIds {1,2} and a result
                    // of 1,2,3, only 1 and 2 are shown until the badge is tapped.
                    if (autoRefreshEnabled) {
                        boolean newItems = false;
                        questions = new ArrayList<>(feedItems);
                        if (!firstLoad) {
                            // hide questions that were not known before and flag them with the badge
                            for (FeedItem item : feedItems) {
                                if (!seenIds.contains(item.get("id"))) {
                                    newItems = true;
                                    questions.remove(item);
                                }
                            }
                        } else {
                            newItems = false;
                            firstLoad = false;
                        }
                        listAdapter.setItems(questions, false);
                        if (newItems) {
                            showNewContentBadge();
                        }
                    } else {
                        // In paged mode a non-empty result at offset 0 starts the list over, while
                        // later offsets append. Items already contained are skipped, using
                        // FeedItem equality.
                        if (offset.equalsIgnoreCase("0") && feedItems.size() > 0) {
                            questions.clear();
                            if (listAdapter != null) {
                                listAdapter.setItems(questions, false);
                            }
                        }
                        for (FeedItem item : feedItems) {
                            if (!questions.contains(item)) {
                                questions.add(item);
                            }
                        }
                        if (feedItems.size() > 0) {
                            listAdapter.setItems(questions, true);
                        }
                    }
                }
            }
        }

        // Runs after every result, even a null one. An empty list shows the empty text, disables
        // swipe refresh and hides the menu items.
        if (questions.size() == 0) {
            questionList.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            swipeRefresh.setEnabled(false);
            if (!(filterItem == null || infoItem == null)) {
                filterItem.setVisible(false);
                infoItem.setVisible(false);
                if (moderateItem != null) {
                    moderateItem.setVisible(false);
                }
            }
        }
    }

    /**
     * Appends the offline rows, skipping ones already present. It always shows the no-internet
     * snackbar, because loader 100015 is only used on the offline paths.
     */
    private void onLocalQuestionsLoaded(Object data) {
        progressBar.setVisibility(View.GONE);
        if (data != null) {
            List<FeedItem> feedItems = (List<FeedItem>) data;
            for (FeedItem item : feedItems) {

                if (!questions.contains(item)) {
                    questions.add(item);
                }
            }

            if (feedItems.size() > 0) {
                listAdapter.setItems(questions, true);
            }
            Snackbar.make(rootView, Localizer.getString(StringKeys.KEY_NO_INTERNET), Snackbar.LENGTH_LONG).show();
        }
        // The same empty-state handling as for server results.
        if (questions.size() == 0) {
            questionList.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            swipeRefresh.setEnabled(false);
            if (!(filterItem == null || infoItem == null)) {
                filterItem.setVisible(false);
                infoItem.setVisible(false);
                if (moderateItem != null) {
                    moderateItem.setVisible(false);
                }
            }
        }
        if (fromNotification) {
            if (filterItem != null) {
                filterItem.setVisible(false);
            }
        }
    }

    /**
     * Copies only the returned question_questionstatus onto the item with the matching id, then
     * hands the list back to the adapter.
     */
    private void onStatusChanged(Object data) {
        if (data == null) {
            return;
        }
        FeedItem updated = ((FeedItem) data);
        if (questions.size() > 0) {
            for (FeedItem item : questions) {
                String id = updated.get("id");
                if (id != null) {
                    if (id.equalsIgnoreCase(item.get("id"))) {
                        String status = updated.get("question_questionstatus");
                        item.data.put("question_questionstatus", status);
                        break;
                    }
                }
            }
            listAdapter.setItems(questions, false);
        }
    }

    /**
     * Copies only the returned question_showonexternalscreen onto the matching item.
     */
    private void updateExternalScreenFlag(Object data) {
        if (data == null) {
            return;
        }
        FeedItem updated = ((FeedItem) data);
        if (questions.size() > 0) {
            for (FeedItem item : questions) {
                String id = updated.get("id");
                if (id != null) {
                    if (id.equalsIgnoreCase(item.get("id"))) {
                        String status = updated.get("question_showonexternalscreen");
                        item.data.put("question_showonexternalscreen", status);
                        break;
                    }
                }
            }
            listAdapter.setItems(questions, false);
        }
    }

    /**
     * Copies only the returned question_isanswered onto the matching item.
     */
    private void onAnsweredChanged(Object data) {
        if (data == null) {
            return;
        }
        FeedItem updated = ((FeedItem) data);
        if (questions.size() > 0) {
            for (FeedItem item : questions) {
                String id = updated.get("id");

                if (id != null) {
                    if (id.equalsIgnoreCase(item.get("id"))) {
                        String status = updated.get("question_isanswered");
                        item.data.put("question_isanswered", status);
                        break;
                    }
                }
            }
            listAdapter.setItems(questions, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after skipResume is set is skipped. Later resumes restart the polling
        // that onPause stopped.
        if (skipResume) {
            skipResume = false;
        } else {
            if (autoRefreshEnabled) {
                startAutoRefresh();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling and sets firstLoad, so the first result after returning is shown in full
        // instead of being compared with seenIds.
        firstLoad = true;
        if (autoRefreshEnabled) {
            stopAutoRefresh();
        }
    }

    /**
     * The constant names have to match the role strings exactly for Role.valueOf in setupList.
     */
    public enum Role {
        attendee,
        moderator,
        speaker
    }
}
