/*
 * Shows the questions for one session or one speaker and lets the user ask, like, dislike and
 * moderate them. Questions come from the server when online and from the local question table when
 * offline, and every request runs through a loader. onCreateView works out the role, the
 * moderation mode and the page size from the arguments and the stored settings, then bindViews and
 * setupList build the views and the adapter. loadQuestions chooses the single-question, server or
 * local path. onLoadFinished routes each result by loader id to a handler that patches the shared
 * questions list and passes it to the adapter. With auto-refresh on, each list result schedules a
 * one-shot poll, and question ids not seen before are held back behind a badge.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.TimeUtils;
import com.melvovio.app.utils.SortOption;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app.utils.ScreenTracker;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app300000914.R;

import database.DataStore;
import localization.Localizer;
import app.question.ApiClient;
import question.QuestionCallbacks;
import question.QuestionListAdapter;
import app.question.QuestionLoader;
import session.SessionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is its own click listener for the ask row and its own loader callback for every
 * request. It is also the QuestionCallbacks target that the adapter calls for row actions. All of
 * these paths read and write the same questions list and the same listAdapter reference.
 */
public class QuestionListFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, QuestionCallbacks {


    private RecyclerView questionsRecycler;
    private RelativeLayout speakerTopLayout, typeQuestionLayout;
    private TextView speakerListTopText;
    /**
     * The one list that every load and update handler changes and hands to the adapter through
     * setItems. In auto-refresh mode onQuestionsResult replaces it with a new list built from the
     * latest result, so holding on to an older reference would go stale.
     */
    private ArrayList<FeedItem> questions = new ArrayList<FeedItem>();

    /**
     * The question settings row for this event from the local store, or null if there is none.
     * When it is null and the device is online, loadQuestions requests nothing and the list stays
     * as it was.
     */
    private FeedItem eventSettings;

    /**
     * The three items are created in onCreateOptionsMenu and cleared in onDestroyView. The info
     * and moderation items exist only for some roles and settings. The code that hides the items
     * only acts when both filterItem and infoItem exist.
     */
    private MenuItem moderationItem;
    private MenuItem filterItem;
    private MenuItem infoItem;

    private ProgressBar progressBar;
    private View rootView;

    private RelativeLayout typeQuestionContainer;
    private RoundedImageView attendeeImage;
    private ImageView anonymousImage;
    private TextView emptyText;

    private QuestionAdapter questionAdapter;

    /**
     * Copied from the fragment arguments in onCreateView. Server requests send every id that is
     * set. The offline query filters by session or by speaker, and when both ids are set the
     * speaker query replaces the session query.
     */
    private String speakerId, eventId, sessionId, speakerName, sessionName;
    /**
     * The raw moderation setting, compared case-insensitively with onestep, none and the
     * StringKeys moderation constants. It stays empty when the settings row or the field is
     * missing.
     */
    private String moderationMode = "";
    /**
     * The role that drives this screen. It starts as the first entry of the registrant's reg_roles
     * and can be lowered to attendee in onCreateView. setupList forces it to attendee when avatars
     * are off.
     */
    private String role = StringKeys.ROLE_ATTENDEE;

    /**
     * The number of rows asked for in each request. It is 20 by default and 10000 when
     * auto-refresh or full paging is on, so in those modes a single request from offset 0 returns
     * the whole list.
     */
    private int pageSize = 20;
    /**
     * Set to false when the device is online and the settings have no displayquestions key.
     * onCreateOptionsMenu then hides the items it has just added.
     */
    private boolean questionsEnabled = true;

    /**
     * The caller's bundle is modified in place: the position is stored under "position" before it
     * becomes the arguments.
     */
    public static QuestionListFragment newInstance(Bundle args, int position, CustomViewPager pager, View overlay) {
        QuestionListFragment f = new QuestionListFragment();
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    /**
     * The pull-to-refresh container. onRefresh is its listener, and it is disabled whenever a load
     * leaves the list empty.
     */
    SwipeRefreshLayout swipeRefresh;
    /**
     * The same object as questionAdapter, seen through the QuestionListAdapter interface. The
     * update handlers call setItems on it, so both fields are set together whenever a new adapter
     * is built.
     */
    private QuestionListAdapter listAdapter;
    /**
     * The ordering, sent to the server and used by the offline query. Popular sorts by answered
     * flag, then by likes minus dislikes, then newest first. All sorts by creation time only.
     */
    private String viewType = StringKeys.VIEW_TYPE_ALL;
    /**
     * True only for a speaker under onestep moderation. It sends moderated=1 to the server and
     * limits offline queries to questions sent to the speaker, approved, answered or denied. In
     * selectFilter it also keeps latest on 20-row paging.
     */
    private boolean moderated;
    private boolean avatarsEnabled;
    private TextView typeYourQuestion;
    /**
     * When the fragment is opened from a notification with this id, loadQuestions shows only that
     * question and the filter item stays hidden.
     */
    private String questionId;
    private boolean fromNotification;
    /**
     * The one-shot timer and task behind auto-refresh. startAutoRefresh replaces both each time,
     * and stopAutoRefresh cancels them and sets them to null.
     */
    Timer refreshTimer;
    TimerTask refreshTask;
    /**
     * The last value passed to setMenuVisibility.
     */
    boolean menuReady;

    /**
     * Whether the adapter shows moderation controls. It is switched from the menu and cleared by
     * back, by reloadList, by opening the ask screen and by a marked-as-asked result.
     */
    private boolean moderationToggled;

    /**
     * The constant names must equal the role strings exactly. setupList converts role with
     * valueOf, which is case-sensitive and throws IllegalArgumentException for any other value.
     */
    public enum UserRole {
        attendee, moderator, speaker
    }

    private boolean speakerAsAttendee;
    /**
     * Read from the autorefresh setting in onCreateView and in enableFullPaging, and set to false
     * by resetToDefaultPaging. While it is false, startAutoRefresh and stopAutoRefresh return at
     * once.
     */
    private boolean autoRefreshEnabled = true;
    /**
     * Bound to the looper of the thread that constructs the fragment. Timer callbacks post
     * pollQuestions through it so that pollQuestions does not run on the Timer's own thread.
     */
    final Handler handler = new Handler();
    /**
     * Ids of questions already in the local table. In auto-refresh mode any result id missing from
     * this set counts as new. It is cleared before each explicit reload and filled again by the
     * next poll.
     */
    HashSet<String> knownQuestionIds = new HashSet<String>();
    /**
     * True until the first auto-refresh result has been shown. That first result is shown in full,
     * and later results hold back unknown ids.
     */
    boolean firstPage = true;
    /**
     * When set, the next onResume only clears it and does not start polling. It starts out true
     * and is set again before opening the ask screen and in enableFullPaging.
     */
    boolean skipResumeRefresh = true;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rel_type_question:
                // The anonymous extra is true only when the stored allowanonymous value equals 1
                // ignoring case. getOrDefault supplies 0 when the field is missing.
                boolean allowanonymous = DataStore.findItem("questionsettings", "eventid", EventSession.getInstance().getEventId()).getOrDefault("allowanonymous", "0", false).equalsIgnoreCase("1");
                Intent intent = new Intent();
                intent.putExtra("sessionid", sessionId);
                intent.putExtra("eventid", eventId);
                intent.putExtra("speakerid", speakerId);
                intent.putExtra("anonymous", allowanonymous);
                String title;
                // The ask screen's title is the session name when a session is set and its name is
                // not empty, and the speaker name otherwise.
                if (sessionId != null && !StringUtils.isEmpty(sessionName)) {
                    title = sessionName;
                } else
                    title = speakerName;

                // The ask screen's result runs reloadList through onActivityResult, so the
                // onResume that follows skips auto-refresh. The known ids are cleared so the next
                // comparison starts fresh.
                skipResumeRefresh = true;
                knownQuestionIds.clear();

                ActivityNavigator.startScreenForResult(getActivity(), intent, ActivityNavigator.REQUEST_CODE_ASK, title);

                // Only the menu title is set back to the off text here. The adapter's moderation
                // flag is reset by the reloadList that follows the result.
                if (moderationToggled) {
                    moderationToggled = false;
                    updateModerationTitle();
                }

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering before the superclass call makes sure onCreateOptionsMenu is called for this
        // fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with no parent, so layout params on the XML root are not resolved
        // against the container.
        rootView = inflater.inflate(R.layout.fragment_question_list, null, false);
        avatarsEnabled = SessionManager.isAvatarsEnabled(getActivity());
        Bundle arguments = getArguments();
        speakerId = arguments.getString("speakerid");
        eventId = arguments.getString("eventid");
        sessionId = arguments.getString("sessionid");
        sessionName = arguments.getString("sessionname");
        speakerName = arguments.getString("speakername");
        speakerAsAttendee = arguments.getBoolean("speakerAsAttendee");
        // May be null when the event has no question settings row, and the moderation lookup below
        // checks for that.
        eventSettings = DataStore.findItem("questionsettings", "eventid", eventId);
        FeedItem registrant = DataStore.findItem("registrant", "id", SessionManager.getCurrentUser(getActivity()).get("id"));

        if (eventSettings != null) {
            if (eventSettings.has("moderation")) {
                moderationMode = eventSettings.get("moderation");
            }
        }

        // reg_roles can list several comma-separated roles and only the first is kept. For
        // example, speaker,moderator becomes speaker.
        role = registrant.get("reg_roles");

        if (role == null) {
            role = StringKeys.ROLE_ATTENDEE;
        } else {
            String[] roles = role.split(",");
            if (roles != null)
                role = roles[0];
        }


        questionId = arguments.getString("questionid");
        fromNotification = arguments.getBoolean("FROM_NOIFICATION");

        // A speaker keeps the speaker role for a session only if a speakers row linked to that
        // session through speaker_session carries the current registrant id. Otherwise the role
        // drops to attendee.
        if (!StringUtils.isEmpty(sessionId) && role.equalsIgnoreCase(StringKeys.ROLE_SPEAKER)) {
            String registrantId = SessionManager.getRegistrantId(getActivity());
            List<FeedItem> speakers = DataStore.queryList("SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid = " + DatabaseUtils.sqlEscapeString(sessionId) + " AND speakers.registrantid= " + DatabaseUtils.sqlEscapeString(String.valueOf(registrantId)));

            if (speakers == null || speakers.isEmpty()) {
                role = StringKeys.ROLE_ATTENDEE;
            }
        }

        // This argument forces the attendee view whatever role is stored.
        if (speakerAsAttendee) {
            if (!role.equalsIgnoreCase(StringKeys.ROLE_ATTENDEE))
                role = StringKeys.ROLE_ATTENDEE;
        }

        // Only a speaker under onestep moderation gets the moderated list.
        if (role.equalsIgnoreCase(StringKeys.ROLE_SPEAKER) && moderationMode.equalsIgnoreCase("onestep")) {
            System.out.println("aaa rolereg 11");
            moderated = true;
        }

        // With auto-refresh, the whole list is fetched in one request of up to 10000 rows so that
        // each poll can compare the full set of ids.
        autoRefreshEnabled = isAutoRefreshEnabled();
        if (autoRefreshEnabled) {

            pageSize = 10000;
        }

        // bindViews must run before setupList, which uses the views that bindViews looks up.
        bindViews(rootView);
        setupList(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        anonymousImage = null;
        questionAdapter = null;
        listAdapter = null;
        progressBar = null;
        questionsRecycler = null;
        speakerTopLayout = null;
        typeQuestionLayout = null;
        typeQuestionContainer = null;
        attendeeImage = null;
        swipeRefresh = null;
        emptyText = null;
        speakerListTopText = null;
        typeYourQuestion = null;
        moderationItem = null;
        filterItem = null;
        infoItem = null;
        rootView = null;

    }

    /**
     * Index 0 is popular and 1 is latest, the order showFilterMenu builds them in. Popular always
     * uses 20-row paging without auto-refresh. Latest uses full paging with auto-refresh unless
     * the list is moderated. Any other index does nothing.
     */
    private void selectFilter(int position) {
        switch (position) {
            case 0: // popular
                resetToDefaultPaging();
                viewType = StringKeys.VIEW_TYPE_POPULAR;
                reloadList();
                break;
            case 1: // latest
                if (moderated)
                    resetToDefaultPaging();
                else
                    enableFullPaging();
                viewType = StringKeys.VIEW_TYPE_ALL;
                reloadList();
                break;
        }
    }

    private void showFilterMenu() {
        // The option ids 0 and 1 must match the cases in selectFilter.
        List<SortOption> list = new ArrayList<>(2);
        list.add(new SortOption(0, Localizer.getString(StringKeys.KEY_FILTER_POPULAR)));
        list.add(new SortOption(1, Localizer.getString(StringKeys.KEY_FILTER_LATEST)));
        DialogHelper.showOptionsDialog(getContext(), list, new DialogHelper.FilterPopupListener() {
            @Override
            public void onOptionSelected(int selectedIndex, String text) {
                selectFilter(selectedIndex);
            }
        });
    }

    /**
     * Picks one of three paths: one question for a notification, a server request when online, or
     * a local SQL query under loader 100015 when offline. In every case the result arrives later
     * through onLoadFinished, not as a return value.
     */
    private void loadQuestions(int offSet, int limit, String viewType, boolean showLoading) {
        // Opened from a notification: show only the referenced question
        if (fromNotification && !StringUtils.isEmpty(questionId)) {
            // The filter, ask row and speaker header are hidden because the list holds only the
            // one question.
            if (filterItem != null) {
                filterItem.setVisible(false);
            }
            typeQuestionLayout.setVisibility(View.GONE);
            speakerTopLayout.setVisibility(View.GONE);

            // Online, only this question is fetched, under loader 10033. Its result is handled
            // like a normal list result and then schedules auto-refresh.
            if (NetworkUtils.isOnline()) {
                progressBar.setVisibility(View.VISIBLE);
                requestQuestionById(questionId);
                return;
            }

            // Offline, the question is read from the local table by its id, escaped with
            // sqlEscapeString.
            String selectQuery = "Select * from question WHERE id = " + DatabaseUtils.sqlEscapeString(questionId);
            // The moderated view only shows questions with these statuses or with question_answer
            // equal to 1.
            if (moderated) {
                selectQuery += " AND (question_questionstatus= 'senttospeaker'"
                        + " OR question_questionstatus= 'approved'"
                        + " OR  question_questionstatus= 'senttospeaker' "
                        + " OR question_answer='1'"
                        + " OR  question_questionstatus= 'denied' ) ";
            }

            QuestionRequestObject loadRequestObject = new QuestionRequestObject(selectQuery);
            AsyncInputOperations asyncobject = new AsyncInputOperations(100015, loadRequestObject);
            Bundle bundle = new Bundle();
            bundle.putParcelable("addQuestionRequestObject", asyncobject);
            // The local lookup uses loader 100015, so its result goes to onLocalQuestionsLoaded
            // rather than onQuestionsResult.
            Loader<Object> mainDataLoader = getActivity().getSupportLoaderManager().getLoader(100015);
            // restartLoader replaces an existing loader for this id so the new bundle is used,
            // while initLoader would keep an existing loader and ignore the new arguments.
            // forceLoad then starts loading in both cases.
            if (mainDataLoader != null) {
                getActivity().getSupportLoaderManager().restartLoader(100015, bundle, this).forceLoad();
                return;
            }
            getActivity().getSupportLoaderManager().initLoader(100015, bundle, this).forceLoad();
            return;
        }

        // Online, whether questions are fetched depends on the displayquestions setting and on the
        // role.
        if (NetworkUtils.isOnline(getActivity())) {

            if (eventSettings != null) {
                if (eventSettings.has("displayquestions")) {
                    //Display Question or not as per the event settings.

                    if (role.equalsIgnoreCase(StringKeys.ROLE_ATTENDEE)) {
                        // Attendees get the list only when displayquestions equals 1 ignoring
                        // case. Any other value shows the empty text and hides the menu items.
                        // Every other role gets the list regardless.
                        if (eventSettings.get("displayquestions").equalsIgnoreCase("1")) {
                            requestQuestions(offSet, limit, viewType, showLoading);
                        } else {
                            questionsRecycler.setVisibility(View.INVISIBLE);

                            emptyText.setVisibility(View.VISIBLE);
                            if (filterItem != null && infoItem != null) {
                                filterItem.setVisible(false);
                                infoItem.setVisible(false);

                                if (moderationItem != null) {
                                    moderationItem.setVisible(false);
                                }
                            }
                        }
                    } else {
                        requestQuestions(offSet, limit, viewType, showLoading);
                    }
                } else {
                    // With no displayquestions key the list is treated as disabled.
                    // questionsEnabled also makes a later menu build hide its items.
                    questionsRecycler.setVisibility(View.INVISIBLE);

                    emptyText.setVisibility(View.VISIBLE);

                    if (filterItem != null && infoItem != null) {
                        filterItem.setVisible(false);
                        infoItem.setVisible(false);
                        if (moderationItem != null) {
                            moderationItem.setVisible(false);
                        }
                    }
                    questionsEnabled = false;
                }
            }
        } else {

            // The offline query is built as SQL. If neither sessionId nor speakerId is set, it
            // stays empty.
            String query = "";
            if (viewType.equalsIgnoreCase("popular")) {
                if (sessionId != null) {
                    // Popularity is like_count minus dislike_count. For example, 5 likes and 2
                    // dislikes gives 3, which ranks above a question scoring 2 when both have the
                    // same question_answer value.
                    query = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_sessionid = " + DatabaseUtils.sqlEscapeString(sessionId);
                    if (moderated) {
                        query += " AND (question_questionstatus= 'senttospeaker'"
                                + " OR question_questionstatus= 'approved'"
                                + " OR  question_questionstatus= 'senttospeaker' "
                                + " OR question_answer='1'"
                                + " OR  question_questionstatus= 'denied' )";
                    }

                    // Rows with the lower question_answer come first, then higher popularity, then
                    // newest. For example, limit 20 and offset 40 returns the third page of 20.
                    query += "  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC  LIMIT " + limit + " OFFSET " + offSet;
                }

                // When both ids are set, this assignment replaces the session query built above.
                if (speakerId != null) {
                    query = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_speakerid= " + DatabaseUtils.sqlEscapeString(speakerId);
                    if (moderated) {
                        query += " AND (question_questionstatus= 'senttospeaker'"
                                + " OR question_questionstatus= 'approved'"
                                + " OR  question_questionstatus= 'senttospeaker' "
                                + " OR question_answer='1'"
                                + " OR  question_questionstatus= 'denied' )";
                    }
                    query += "  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC  LIMIT " + limit + " OFFSET " + offSet;
                }
            } else {
                // Latest order: newest first by creation timestamp, with the same status filter
                // when moderated.
                if (sessionId != null) {
                    query = "Select * from question WHERE  question_sessionid = " + DatabaseUtils.sqlEscapeString(sessionId);
                    if (moderated) {
                        query += " AND (question_questionstatus= 'senttospeaker'"
                                + " OR question_questionstatus= 'approved'"
                                + " OR  question_questionstatus= 'senttospeaker' "
                                + " OR question_answer='1'"
                                + " OR  question_questionstatus= 'denied' ) ";
                    }
                    query += "  ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offSet;

                }
                if (speakerId != null) {
                    query = "Select * from question WHERE  question_speakerid= " + DatabaseUtils.sqlEscapeString(speakerId);

                    if (moderated) {
                        query += " AND (question_questionstatus= 'senttospeaker'"
                                + " OR question_questionstatus= 'approved'"
                                + " OR  question_questionstatus= 'senttospeaker' "
                                + " OR question_answer='1'"
                                + " OR  question_questionstatus= 'denied' ) ";
                    }
                    query += " ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offSet;

                }

            }


            // The local query uses the same loader machinery under id 100015, so
            // onLocalQuestionsLoaded receives the list of rows.
            QuestionRequestObject loadRequestObject = new QuestionRequestObject(query);
            AsyncInputOperations asyncobject = new AsyncInputOperations(100015, loadRequestObject);
            Bundle bundle = new Bundle();
            bundle.putParcelable("addQuestionRequestObject", asyncobject);
            Loader<Object> mainDataLoader = getActivity().getSupportLoaderManager().getLoader(100015);
            if (mainDataLoader != null) {
                getActivity().getSupportLoaderManager().restartLoader(100015, bundle, this).forceLoad();
            } else {
                getActivity().getSupportLoaderManager().initLoader(100015, bundle, this).forceLoad();
            }
        }
    }

    /**
     * Server request for a single question by id, under loader 10033, sent with the device id and
     * the all view type. onQuestionsResult handles the result the same way as a list page.
     */
    private void requestQuestionById(String id) {
        List<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>();
        params.add(new ParcelableNameValuePair("qId", id));
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("udid", DeviceUtils.getDeviceId(getContext())));
        params.add(new ParcelableNameValuePair("viewtype", StringKeys.VIEW_TYPE_ALL));
        QuestionRequestObject reo = new QuestionRequestObject(params, false);

        AsyncInputOperations aio = new AsyncInputOperations(10033, reo);

        Bundle b = new Bundle();
        b.putParcelable("addQuestionRequestObject", aio);
        Loader<Object> mainDataLoader;

        mainDataLoader = getActivity().getSupportLoaderManager().getLoader(10033);

        if (mainDataLoader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10033, b, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10033, b, this).forceLoad();
        }
    }

    /**
     * Resets to an empty list and a new adapter built with the current role, settings and
     * pageSize, then loads from offset 0 with the progress bar. It runs after filter changes,
     * after any activity result and when the menu is built while the page is visible.
     */
    private void reloadList() {
        if (moderationToggled) {
            moderationToggled = false;
            updateModerationTitle();
        }
        questions.clear();
        // The old adapter is given the emptied list before it is detached.
        listAdapter.setItems(questions, false);
        questionsRecycler.setAdapter(null);
        // The adapter receives pageSize, so a paging change made before this call applies to the
        // new adapter.
        questionAdapter = new QuestionAdapter(questions, getActivity(), this, role, eventSettings, pageSize);
        listAdapter = questionAdapter;
        questionsRecycler.setAdapter(questionAdapter);
        loadQuestions(0, pageSize, viewType, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 2361, 2362 and 2363 are the filter, info and moderation items added in
        // onCreateOptionsMenu.
        switch (item.getItemId()) {
            case 2361:
                showFilterMenu();
                break;
            case 2362:

                Intent intent = new Intent();
                // The info screen gets the role, plus whether likes and dislikes are allowed.
                // Without a settings row those two extras are left out.
                intent.putExtra("screen", role);

                if (eventSettings != null) {
                    intent.putExtra("showlike", eventSettings.getOrDefault("allowlike", "0").equals("1"));
                    intent.putExtra("dislike", eventSettings.getOrDefault("allowdislike", "0").equals("1"));
                }

                ActivityNavigator.startScreenForResult(getActivity(), intent, ActivityNavigator.REQUEST_CODE_INFO, Localizer.getString(StringKeys.KEY_INFO));
                break;

            case 2363:
                // Switches the adapter's moderation controls and swaps the item title between the
                // on and off texts.
                moderationToggled = !moderationToggled;
                updateModerationTitle();
                questionAdapter.setModerationVisible(moderationToggled);
                break;

        }

        // Returns the superclass result even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs moderationItem to exist. onCreateOptionsMenu only adds it for moderators when
     * moderation is not none and for speakers when it is none.
     */
    private void updateModerationTitle() {
        if (moderationToggled) {
            moderationItem.setTitle(Localizer.getString(StringKeys.KEY_MODERATION_ON));
        } else {
            moderationItem.setTitle(Localizer.getString(StringKeys.KEY_MODERATION_OFF));
        }
    }

    /**
     * Builds the server list request under loader 10003. The progress bar shows only for the first
     * page when asked for, so paging, pull-to-refresh and polls load without it.
     */
    private void requestQuestions(int offSet, int limit, String viewType, boolean showLoading) {
        if (offSet == 0 && showLoading)
            progressBar.setVisibility(View.VISIBLE);

        List<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>();
        if (sessionId != null) {
            params.add(new ParcelableNameValuePair("sessionid", sessionId));
        }
        if (speakerId != null) {
            params.add(new ParcelableNameValuePair("speakerid", speakerId));
        }
        // offset and limit go out as strings. onQuestionsResult reads offset back from the
        // returned request to decide whether to replace the list or append to it.
        params.add(new ParcelableNameValuePair("offset", "" + offSet));
        params.add(new ParcelableNameValuePair("limit", "" + limit));
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("viewtype", viewType));
        // Sent as 1 or 0 so the server applies the same status filter that the offline query uses.
        params.add(new ParcelableNameValuePair("moderated", moderated ? "1" : "0"));


        FeedItem registrant = SessionManager.getCurrentUser(getActivity());
        params.add(new ParcelableNameValuePair("registrant", registrant.get("id")));

        QuestionRequestObject reo = new QuestionRequestObject(params, false);

        AsyncInputOperations aio = new AsyncInputOperations(10003, reo);

        Bundle b = new Bundle();
        b.putParcelable("addQuestionRequestObject", aio);
        Loader<Object> mainDataLoader;


        // With no activity there is no loader manager, so the request is dropped.
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        mainDataLoader = activity.getSupportLoaderManager().getLoader(10003);

        if (mainDataLoader != null) {
            activity.getSupportLoaderManager().restartLoader(10003, b, this).forceLoad();
        } else {
            activity.getSupportLoaderManager().initLoader(10003, b, this).forceLoad();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reports this screen under the name built from these values.
        ScreenTracker.trackScreen(this, ScreenTracker.getScreenName("102", "list", null));
    }

    /**
     * Every result reloads the list from the start, whatever the request or result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reloadList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        filterItem = menu.add(Menu.NONE, 2361, 0, Localizer.getString("session_action_filter"));
        filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        filterItem.setIcon(UiHelper.getTintedDrawable(getActivity(), R.drawable.icon_sessionfilter, Localizer.getColor("navigationColor")));

        // The info item is added for any role other than attendee, or when likes or dislikes are
        // allowed.
        boolean reactionsAllowed = eventSettings.getOrDefault("allowlike", "0").equals("1") || eventSettings.getOrDefault("allowdislike", "0").equals("1");
        if (!role.equalsIgnoreCase(StringKeys.ROLE_ATTENDEE) || reactionsAllowed) {
            infoItem = menu.add(Menu.NONE, 2362, 1, Localizer.getString(StringKeys.KEY_INFO));
            infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            infoItem.setIcon(UiHelper.getTintedDrawable(getActivity(), R.drawable.navbar_icon_info, Localizer.getColor("navigationColor")));
        }

        // A moderator gets the moderation item unless moderation is none. A speaker gets it only
        // when moderation is none, because under onestep the speaker's list is filtered through
        // moderated instead.
        if (role.equalsIgnoreCase("moderator") && !moderationMode.equalsIgnoreCase("none")) {
            moderationItem = menu.add(Menu.NONE, 2363, 2, Localizer.getString(StringKeys.KEY_MODERATION_OFF));
            moderationItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else if (role.equalsIgnoreCase(StringKeys.ROLE_SPEAKER) && moderationMode.equalsIgnoreCase("none")) {
            moderationItem = menu.add(Menu.NONE, 2363, 2, Localizer.getString(StringKeys.KEY_MODERATION_OFF));
            moderationItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // When the displayquestions key was missing, the items just added are hidden again.
        if (!questionsEnabled) {
            if (filterItem != null && infoItem != null) {
                filterItem.setVisible(false);
                infoItem.setVisible(false);
                if (moderationItem != null) {
                    moderationItem.setVisible(false);
                }
            }
        }

        // A notification view keeps the filter hidden because only one question is shown.
        if (fromNotification) {
            if (filterItem != null) {
                filterItem.setVisible(false);
            }
        }

        // menuReady mirrors setMenuVisibility, which is true while this is the visible page.
        // Building the menu in that state switches to 20-row paging,
        // turns auto-refresh off and reloads from offset 0.
        if (menuReady) {
            resetToDefaultPaging();
            reloadList();

        }
    }

    /**
     * Starts a 300 ms fade to transparent that fillAfter holds at the end, and marks the view GONE
     * in the same call. A null view is ignored.
     */
    private void fadeOut(View view) {
        if (view == null)
            return;
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(300);
        fadeOutAnimation.setFillAfter(true);
        view.startAnimation(fadeOutAnimation);
        view.setVisibility(View.GONE);
    }

    /**
     * Looks up the views and sets their texts, fonts and colours. It runs after onCreateView has
     * set moderationMode, which the speaker header text depends on.
     */
    private void bindViews(View rootView) {
        typeQuestionContainer = (RelativeLayout) rootView.findViewById(R.id.rel_type_question);
        questionsRecycler = (RecyclerView) rootView.findViewById(R.id.recycle_view_questions);
        attendeeImage = (RoundedImageView) rootView.findViewById(R.id.rounded_image_attendee);
        attendeeImage.setContentDescription(Localizer.getString("general_label_image"));
        typeYourQuestion = (TextView) rootView.findViewById(R.id.tv_type_your_question);
        typeQuestionLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_type_question);
        speakerTopLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_speaker_top);
        emptyText = (TextView) rootView.findViewById(R.id.tv_question_not_available);
        anonymousImage = (ImageView) rootView.findViewById(R.id.image_view_anonymous);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        emptyText.setVisibility(View.GONE);
        emptyText.setText(Localizer.getString(StringKeys.KEY_NO_QUESTIONS));
        anonymousImage.setContentDescription(Localizer.getString("general_label_image"));

        speakerListTopText = (TextView) rootView.findViewById(R.id.text_view_speaker_list_top);

        // The all and pending modes use the attendees header text and approved uses the approved
        // text. An empty or other mode keeps the text from the layout.
        if (moderationMode != null && moderationMode.length() > 0) {
            if (moderationMode.equalsIgnoreCase(StringKeys.MODERATION_ALL)) {
                speakerListTopText.setText(Localizer.getString(StringKeys.KEY_LIST_TOP_ATTENDEES));
            } else if (moderationMode.equalsIgnoreCase(StringKeys.MODERATION_PENDING)) {
                speakerListTopText.setText(Localizer.getString(StringKeys.KEY_LIST_TOP_ATTENDEES));
            } else if (moderationMode.equalsIgnoreCase(StringKeys.MODERATION_APPROVED)) {
                speakerListTopText.setText(Localizer.getString(StringKeys.KEY_LIST_TOP_APPROVED));
            }
        }

        typeYourQuestion.setText(Localizer.getString(StringKeys.KEY_TYPE_YOUR_QUESTION));
        UiHelper.applyLatoFont(typeYourQuestion);
        UiHelper.setTextColorById(R.id.tv_type_your_question, Localizer.getColor("textcolor"), rootView);
        typeQuestionContainer.setOnClickListener(this);

        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);

        // New content badge
        final String newQuestionsText = Localizer.getString("general_new_questions");

        // The badge starts hidden and is shown by showNewContentBadge. Tapping it runs
        // refreshQuestions.
        View badge = rootView.findViewById(R.id.new_content_badge);
        badge.setVisibility(View.GONE);
        badge.setContentDescription(newQuestionsText);
        badge.setOnClickListener(v -> refreshQuestions(badge));
        TextView label = (TextView) badge.findViewById(R.id.new_content_badge_label);
        label.setText(newQuestionsText);
    }

    /**
     * Pull-to-refresh stops polling, hides the badge and resets the known ids and firstPage so the
     * next result is shown in full. Online, it loads from offset 0 with the current pageSize and
     * no progress bar. Offline, it only stops the spinner and shows the no-internet message.
     */
    private void onRefresh() {
        stopAutoRefresh();
        hideNewContentBadge();
        knownQuestionIds.clear();
        firstPage = true;
        if (NetworkUtils.isOnline(getActivity()))
            loadQuestions(0, pageSize, viewType, false);
        else {
            swipeRefresh.setRefreshing(false);
            Snackbar.make(rootView, Localizer.getString(StringKeys.KEY_NO_INTERNET), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the held-back questions. Clearing the known ids and setting firstPage means the next
     * result is shown in full. Loads up to 10000 rows with the progress bar and scrolls to the
     * top.
     */
    private void refreshQuestions(View badge) {
        if (badge == null)
            return;
        fadeOut(badge);
        stopAutoRefresh();
        knownQuestionIds.clear();
        firstPage = true;
        loadQuestions(0, 10000, viewType, true);
        if (questionsRecycler != null)
            questionsRecycler.scrollToPosition(0);
    }

    /**
     * With avatars on, shows the user's picture or initials, picks the ask row or the speaker
     * header by role, and builds the adapter. With avatars off, shows the anonymous image and
     * forces the attendee role before building the adapter.
     */
    private void setupList(final View view) {
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        questionsRecycler.setLayoutManager(llm);
        if (avatarsEnabled) {
            final FeedItem user = SessionManager.getCurrentUser(getActivity());

            if (user.has("imageurl")) {
                ImageLoader.Callback callback = new ImageLoader.Callback() {

                    @Override
                    public void onSuccess() {
                    }

                    // If the image fails to load, the initials view takes the picture's place.
                    @Override
                    public void onError() {
                        attendeeImage.setVisibility(View.GONE);
                        TextView tv = (TextView) view.findViewById(R.id.tv_profile_initial);
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(StringUtils.getInitial(user.get("firstname")) + StringUtils.getInitial(user.get("name")));
                        tv.setContentDescription(Localizer.getString("general_label_image"));
                    }
                };
                ImageLoader.load(user.get("imageurl"), attendeeImage, callback);
            } else {
                attendeeImage.setVisibility(View.GONE);
                TextView tv = (TextView) view.findViewById(R.id.tv_profile_initial);
                tv.setVisibility(View.VISIBLE);
                tv.setText(StringUtils.getInitial(user.get("firstname")) + StringUtils.getInitial(user.get("name")));
            }

            // valueOf needs role to be exactly attendee, moderator or speaker. Attendees and
            // moderators get the ask row, and speakers get the header instead.
            switch (UserRole.valueOf(role)) {
                case attendee:
                    speakerTopLayout.setVisibility(View.GONE);
                    typeQuestionLayout.setVisibility(View.VISIBLE);
                    break;
                case moderator:
                    speakerTopLayout.setVisibility(View.GONE);
                    typeQuestionLayout.setVisibility(View.VISIBLE);
                    break;
                case speaker:
                    typeQuestionLayout.setVisibility(View.GONE);
                    speakerTopLayout.setVisibility(View.VISIBLE);
                    break;

            }

            questionAdapter = new QuestionAdapter(questions, getActivity(), this, role, eventSettings, pageSize);
            listAdapter = questionAdapter;
            questionsRecycler.setAdapter(questionAdapter);
        } else {
            attendeeImage.setVisibility(View.GONE);
            anonymousImage.setVisibility(View.VISIBLE);
            role = StringKeys.ROLE_ATTENDEE;
            questionAdapter = new QuestionAdapter(questions, getActivity(), this, role, eventSettings, pageSize);
            listAdapter = questionAdapter;
            questionsRecycler.setAdapter(questionAdapter);
        }
        // Pull-to-refresh is wired after the adapter exists, because onRefresh reloads through it.
        swipeRefresh.setOnRefreshListener(this::onRefresh);
    }


    /**
     * Every id creates the same QuestionLoader with an ApiClient. What the loader does is carried
     * by the AsyncInputOperations in the bundle, which is null when no bundle was given.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        AsyncInputOperations aio = null;
        if (args != null) {
            aio = args.getParcelable("addQuestionRequestObject");
        }
        return new QuestionLoader<>(this.getActivity(), new ApiClient(getActivity()), aio);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // A null result shows a generic error, and a String result is shown as the message itself.
        // In both cases no handler runs and no auto-refresh is scheduled.
        if (data == null) {
            Snackbar.make(rootView, Localizer.getString("general_alert_message_something_wrong"), Snackbar.LENGTH_SHORT).show();
            return;
        } else if (data instanceof String) {
            Snackbar.make(rootView, data.toString(), Snackbar.LENGTH_SHORT).show();
            return;
        }

        // Results are routed by the id each send method used. 10004 sets like_dislike to like and
        // 10006 to dislike, while 10005 and 10007 clear it. 10008 and 100017 update the answered
        // flag. 10009 to 10011 and 100018 update the status. 10012 and 10016 update the
        // external-screen flag.
        switch (loader.getId()) {
            case 10004:
                updateLikeState(data, "like");
                break;
            case 10005:
                updateLikeState(data, null);
                break;
            case 10006:
                updateLikeState(data, "dislike");
                break;
            case 10007:
                updateLikeState(data, null);
                break;
            case 10008:
                updateQuestionAnswered(data);
                break;
            case 10009:
            case 10010:
            case 10011:
                updateQuestionStatus(data);
                break;
            // List results from the server, including the single-question request. Each one
            // schedules the next one-shot poll, so polling continues as a chain roughly every 10
            // seconds after each load finishes.
            case 10003:
            case 10033:
                onQuestionsResult(data);
                if (autoRefreshEnabled)
                    startAutoRefresh();
                break;

            case 10012:
                updateShowOnExternal(data);
                break;
            case 10013:
                onQuestionMarked(data);
                break;
            case 10016:
                updateShowOnExternal(data);
                break;
            case 100015:
                onLocalQuestionsLoaded(data);
                break;
            case 100017:
                updateQuestionAnswered(data);
                break;
            case 100018:
                updateQuestionStatus(data);
                break;

        }

    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    /**
     * Copies the counts from the server's copy of the question into the local item with the same
     * id, compared ignoring case, and sets like_dislike to the flag, where null clears it. For
     * example, a returned like_count of 4 for id 7 overwrites item 7's count. Only the first match
     * changes, and the adapter is refreshed whenever the list is not empty.
     */
    private void updateLikeState(Object data, String flag) {
        if (data == null)
            return;
        FeedItem selectedQuestion = (FeedItem) data;
        if (questions.size() > 0) {
            for (FeedItem item : questions) {
                if (selectedQuestion.get("id") != null && selectedQuestion.get("id").equalsIgnoreCase(item.get("id"))) {

                    String likeCount = selectedQuestion.get("like_count");
                    String dislikeCount = selectedQuestion.get("dislike_count");
                    item.data.put("like_dislike", flag);

                    item.data.put("like_count", likeCount);
                    item.data.put("dislike_count", dislikeCount);

                    break;
                }
            }

            listAdapter.setItems(questions, false);
        }
    }

    /**
     * Copies question_questionstatus from the returned question into the matching local item, then
     * refreshes the adapter.
     */
    private void updateQuestionStatus(Object data) {
        if (data == null)
            return;
        FeedItem selectedQuestion = (FeedItem) data;
        if (questions.size() > 0) {
            for (FeedItem item : questions) {

                if (selectedQuestion.get("id") != null && selectedQuestion.get("id").equalsIgnoreCase(item.get("id"))) {
                    String questionStatus = selectedQuestion.get("question_questionstatus");
                    item.data.put("question_questionstatus", questionStatus);
                    break;
                }
            }
            listAdapter.setItems(questions, false);
        }
    }

    /**
     * Copies question_isanswered from the returned question into the matching local item, then
     * refreshes the adapter.
     */
    private void updateQuestionAnswered(Object data) {
        if (data == null)
            return;
        FeedItem selectedQuestion = (FeedItem) data;
        if (questions.size() > 0) {
            for (FeedItem item : questions) {

                if (selectedQuestion.get("id") != null && selectedQuestion.get("id").equalsIgnoreCase(item.get("id"))) {
                    String questionAnswered = selectedQuestion.get("question_isanswered");
                    item.data.put("question_isanswered", questionAnswered);
                    break;
                }
            }

            listAdapter.setItems(questions, false);
        }
    }

    /**
     * Copies question_showonexternalscreen into the matching local item. Both the show and the
     * unshow results come here.
     */
    private void updateShowOnExternal(Object data) {
        if (data == null)
            return;
        FeedItem selectedQuestion = (FeedItem) data;
        if (questions.size() > 0) {
            for (FeedItem item : questions) {
                if (selectedQuestion.get("id") != null && selectedQuestion.get("id").equalsIgnoreCase(item.get("id"))) {
                    String showOnExternalScreen = selectedQuestion.get("question_showonexternalscreen");
                    item.data.put("question_showonexternalscreen", showOnExternalScreen);
                    break;
                }
            }
            listAdapter.setItems(questions, false);
        }

    }

    /**
     * Handles list results from the server. It always hides the progress bar and stops the refresh
     * spinner first, then rebuilds the list in one of two ways depending on the auto-refresh mode.
     */
    private void onQuestionsResult(Object data) {
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        if (data != null) {
            QuestionRequestObject reo = (QuestionRequestObject) data;
            if (reo.getResult() != null) {
                questionsRecycler.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.INVISIBLE);
                swipeRefresh.setEnabled(true);

                // The offset is recovered from the request params that came back with the result.
                // It stays empty if the parameter is absent, and then the list is appended to
                // rather than replaced.
                String offset = "";
                for (ParcelableNameValuePair param : reo.getParams()) {
                    if (param.getName().equalsIgnoreCase("offset")) {
                        offset = param.getValue();
                        break;
                    }
                }
                if (filterItem != null && infoItem != null) {
                    filterItem.setVisible(true);
                    infoItem.setVisible(true);
                    if (moderationItem != null) {
                        moderationItem.setVisible(true);
                    }
                }

                if (fromNotification) {
                    if (filterItem != null) {
                        filterItem.setVisible(false);
                    }
                }

                List<FeedItem> result = (List<FeedItem>) reo.getResult();
                if (result != null) {
                    if (autoRefreshEnabled) {
                        // Auto-refresh mode rebuilds the list from the result on every poll
                        // instead of appending.
                        questions = new ArrayList<>(result);
                        boolean newItems = false;
                        // After the first page, ids missing from knownQuestionIds are removed and
                        // flagged. For example, known ids {1,2} and a result [3,2,1] show [2,1]
                        // and bring up the badge for 3.
                        if (!firstPage) {
                            // Hold back questions that are not yet known and announce them with the badge
                            for (FeedItem i : result) {
                                if (!knownQuestionIds.contains(i.get("id"))) {
                                    questions.remove(i);
                                    newItems = true;
                                }
                            }
                        } else
                            firstPage = false;
                        listAdapter.setItems(questions, false);
                        if (newItems)
                            showNewContentBadge();
                    } else {
                        // Without auto-refresh, offset 0 with at least one row replaces the list.
                        // An empty first page leaves the current rows, and other offsets append.
                        if (offset.equalsIgnoreCase("0") && result.size() > 0) {
                            questions.clear();
                            if (listAdapter != null)
                                listAdapter.setItems(questions, false);
                        }

                        for (FeedItem question : result) {
                            // Rows already in the list are not added a second time.
                            if (!questions.contains(question))
                                questions.add(question);
                        }
                        if (result.size() > 0) {
                            listAdapter.setItems(questions, true);
                        }
                    }

                }
            }
        }

        // An empty list shows the empty text, disables pull-to-refresh and hides the menu items.
        if (questions.size() == 0) {
            questionsRecycler.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            swipeRefresh.setEnabled(false);

            if (filterItem != null && infoItem != null) {
                filterItem.setVisible(false);
                infoItem.setVisible(false);
                if (moderationItem != null) {
                    moderationItem.setVisible(false);
                }
            }
        }


    }


    @Override
    public void sendLikeRequest(Object item) {
        FeedItem selection = (FeedItem) item;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addUserParams(params);

        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", selection.get("id")));
        QuestionRequestObject reo = new QuestionRequestObject(params, true);
        AsyncInputOperations aio = new AsyncInputOperations(10004, reo);

        Bundle b = new Bundle();
        b.putParcelable("addQuestionRequestObject", aio);
        Loader<Object> mainDataLoader;

        mainDataLoader = getActivity().getSupportLoaderManager().getLoader(10004);

        if (mainDataLoader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10004, b, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10004, b, this).forceLoad();
        }

    }

    @Override
    public void sendUnlikeRequest(Object item) {
        FeedItem selection = (FeedItem) item;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addUserParams(params);

        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", selection.get("id")));

        QuestionRequestObject reo = new QuestionRequestObject(params, true);
        AsyncInputOperations aio = new AsyncInputOperations(10005, reo);

        Bundle b = new Bundle();
        b.putParcelable("addQuestionRequestObject", aio);
        Loader<Object> mainDataLoader;

        mainDataLoader = getActivity().getSupportLoaderManager().getLoader(10005);

        if (mainDataLoader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10005, b, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10005, b, this).forceLoad();
        }
    }

    @Override
    public void sendDislikeRequest(Object item) {
        FeedItem selection = (FeedItem) item;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addUserParams(params);

        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", selection.get("id")));

        QuestionRequestObject reo = new QuestionRequestObject(params, true);
        AsyncInputOperations aio = new AsyncInputOperations(10006, reo);

        Bundle b = new Bundle();
        b.putParcelable("addQuestionRequestObject", aio);
        Loader<Object> mainDataLoader;

        mainDataLoader = getActivity().getSupportLoaderManager().getLoader(10006);

        if (mainDataLoader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10006, b, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10006, b, this).forceLoad();
        }
    }

    @Override
    public void sendUndislikeRequest(Object item) {
        FeedItem selection = (FeedItem) item;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addUserParams(params);

        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", selection.get("id")));

        QuestionRequestObject reo = new QuestionRequestObject(params, true);
        AsyncInputOperations aio = new AsyncInputOperations(10007, reo);

        Bundle b = new Bundle();
        b.putParcelable("addQuestionRequestObject", aio);
        Loader<Object> mainDataLoader;

        mainDataLoader = getActivity().getSupportLoaderManager().getLoader(10007);

        if (mainDataLoader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10007, b, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10007, b, this).forceLoad();
        }
    }

    @Override
    public void sendMarkAnsweredRequest(Object item) {
        FeedItem selection = (FeedItem) item;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addUserParams(params);

        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", selection.get("id")));

        QuestionRequestObject reo = new QuestionRequestObject(params, true);
        AsyncInputOperations aio = new AsyncInputOperations(10008, reo);
        Bundle b = new Bundle();
        b.putParcelable("addQuestionRequestObject", aio);
        Loader<Object> mainDataLoader;

        mainDataLoader = getActivity().getSupportLoaderManager().getLoader(10008);

        if (mainDataLoader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10008, b, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10008, b, this).forceLoad();
        }

    }

    @Override
    public void sendUnmarkAnsweredRequest(Object item) {
        FeedItem selection = (FeedItem) item;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addUserParams(params);

        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", selection.get("id")));

        QuestionRequestObject reo = new QuestionRequestObject(params, true);
        AsyncInputOperations aio = new AsyncInputOperations(100017, reo);

        Bundle b = new Bundle();
        b.putParcelable("addQuestionRequestObject", aio);
        Loader<Object> mainDataLoader;

        mainDataLoader = getActivity().getSupportLoaderManager().getLoader(100017);

        if (mainDataLoader != null) {
            getActivity().getSupportLoaderManager().restartLoader(100017, b, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(100017, b, this).forceLoad();
        }

    }

    @Override
    public void sendApproveRequest(Object item) {
        FeedItem selection = (FeedItem) item;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addUserParams(params);

        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", selection.get("id")));

        QuestionRequestObject reo = new QuestionRequestObject(params, true);
        AsyncInputOperations aio = new AsyncInputOperations(10009, reo);

        Bundle b = new Bundle();
        b.putParcelable("addQuestionRequestObject", aio);
        Loader<Object> mainDataLoader;

        mainDataLoader = getActivity().getSupportLoaderManager().getLoader(10009);

        if (mainDataLoader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10009, b, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10009, b, this).forceLoad();
        }
    }

    @Override
    public void sendDenyRequest(Object item) {
        FeedItem selection = (FeedItem) item;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addUserParams(params);

        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", selection.get("id")));

        QuestionRequestObject reo = new QuestionRequestObject(params, true);
        AsyncInputOperations aio = new AsyncInputOperations(10010, reo);

        Bundle b = new Bundle();
        b.putParcelable("addQuestionRequestObject", aio);
        Loader<Object> mainDataLoader;

        mainDataLoader = getActivity().getSupportLoaderManager().getLoader(10010);

        if (mainDataLoader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10010, b, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10010, b, this).forceLoad();
        }

    }

    @Override
    public void sendForwardToSpeakerRequest(Object item) {
        FeedItem selection = (FeedItem) item;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addUserParams(params);

        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", selection.get("id")));

        QuestionRequestObject reo = new QuestionRequestObject(params, true);
        AsyncInputOperations aio = new AsyncInputOperations(10011, reo);

        Bundle b = new Bundle();
        b.putParcelable("addQuestionRequestObject", aio);
        Loader<Object> mainDataLoader;

        mainDataLoader = getActivity().getSupportLoaderManager().getLoader(10011);

        if (mainDataLoader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10011, b, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10011, b, this).forceLoad();
        }
    }

    @Override
    public void sendUnapproveRequest(Object item) {
        FeedItem selection = (FeedItem) item;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addUserParams(params);

        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", selection.get("id")));

        QuestionRequestObject reo = new QuestionRequestObject(params, true);
        AsyncInputOperations aio = new AsyncInputOperations(100018, reo);

        Bundle b = new Bundle();
        b.putParcelable("addQuestionRequestObject", aio);
        Loader<Object> mainDataLoader;

        mainDataLoader = getActivity().getSupportLoaderManager().getLoader(100018);

        if (mainDataLoader != null) {
            getActivity().getSupportLoaderManager().restartLoader(100018, b, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(100018, b, this).forceLoad();
        }
    }

    @Override
    public void sendShowOnExternalRequest(Object item) {
        FeedItem selection = (FeedItem) item;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addUserParams(params);

        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", selection.get("id")));

        QuestionRequestObject reo = new QuestionRequestObject(params, true);
        AsyncInputOperations aio = new AsyncInputOperations(10012, reo);

        Bundle b = new Bundle();
        b.putParcelable("addQuestionRequestObject", aio);
        Loader<Object> mainDataLoader;

        mainDataLoader = getActivity().getSupportLoaderManager().getLoader(10012);

        if (mainDataLoader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10012, b, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10012, b, this).forceLoad();
        }

    }

    @Override
    public void sendUnshowOnExternalRequest(Object item) {
        FeedItem selection = (FeedItem) item;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addUserParams(params);

        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", selection.get("id")));

        QuestionRequestObject reo = new QuestionRequestObject(params, true);
        AsyncInputOperations aio = new AsyncInputOperations(10016, reo);

        Bundle b = new Bundle();
        b.putParcelable("addQuestionRequestObject", aio);
        Loader<Object> mainDataLoader;

        mainDataLoader = getActivity().getSupportLoaderManager().getLoader(10016);

        if (mainDataLoader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10016, b, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10016, b, this).forceLoad();
        }

    }

    @Override
    public void sendMarkAskedRequest(Object item) {
        FeedItem selection = (FeedItem) item;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params = addUserParams(params);

        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", selection.get("id")));

        QuestionRequestObject reo = new QuestionRequestObject(params, true);
        AsyncInputOperations aio = new AsyncInputOperations(10013, reo);

        Bundle b = new Bundle();
        b.putParcelable("addQuestionRequestObject", aio);
        Loader<Object> mainDataLoader;

        mainDataLoader = getActivity().getSupportLoaderManager().getLoader(10013);

        if (mainDataLoader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10013, b, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10013, b, this).forceLoad();
        }
    }

    /**
     * Adds login, hash version 2, a hash, its timestamp and the registrant id, but only when a
     * login is stored. Otherwise the list comes back unchanged. The same list object that was
     * passed in is returned.
     */
    private List<ParcelableNameValuePair> addUserParams(List<ParcelableNameValuePair> params) {
        // A single timestamp feeds both the hash and the currenttimestamp param so that the two
        // agree.
        String timestamp = TimeUtils.getTimestamp();
        String login = SessionManager.getLogin(getContext());

        if (!StringUtils.isEmpty(login)) {
            params.add(new ParcelableNameValuePair("login", login));
            params.add(new ParcelableNameValuePair("hashversion", "2"));
            params.add(new ParcelableNameValuePair("hash", SessionManager.computeHash(getContext(), timestamp)));
            params.add(new ParcelableNameValuePair("currenttimestamp", timestamp));

            FeedItem user = SessionManager.getCurrentUser(getActivity());
            params.add(new ParcelableNameValuePair("registrant", user.get("id")));
        }
        return params;
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        menuReady = visible;
        super.setMenuVisibility(visible);
    }

    /**
     * Schedules a single poll after 10 seconds on a new Timer, first cancelling any earlier timer
     * and task so that only one poll is pending. The poll's result calls this again through
     * onLoadFinished, which keeps the cycle going until stopAutoRefresh runs or auto-refresh is
     * turned off.
     */
    private void startAutoRefresh() {
        if (!autoRefreshEnabled)
            return;
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = new Timer();
        if (refreshTask != null)
            refreshTask.cancel();
        refreshTask = new TimerTask() {
            public void run() {
                // The timer thread only posts. pollQuestions runs on the handler's thread.
                handler.post(() -> pollQuestions());
            }
        };
        refreshTimer.schedule(refreshTask, 10000); // runs once after 10 seconds
    }

    @Override
    public void onPause() {
        super.onPause();
        firstPage = true;
        if(autoRefreshEnabled)
            stopAutoRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (skipResumeRefresh)
            skipResumeRefresh = false;
        else if (autoRefreshEnabled)
            startAutoRefresh();

    }

    /**
     * Returns at once when auto-refresh is off. That is why resetToDefaultPaging calls this before
     * it clears the flag.
     */
    private void stopAutoRefresh() {
        if (!autoRefreshEnabled)
            return;
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        refreshTask = null;
        refreshTimer = null;
    }

    /**
     * When knownQuestionIds is empty, fills it from the local question table for this event, then
     * reloads the whole list from offset 0. Ids the server returns that are not in that table are
     * then held back behind the badge. The cursor is closed by try-with-resources, and a failed
     * query is only printed.
     */
    private void pollQuestions() {
        if (knownQuestionIds.size() == 0) {
            try (Cursor c = DataStore.getDatabase().rawQuery("SELECT id FROM question WHERE eventid = ?", new String[]{eventId})) {
                while (c.moveToNext()) {
                    knownQuestionIds.add(c.getString(c.getColumnIndex("id")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        loadMore(0, 10000);
    }

    /**
     * Returns to 20-row pages and hides the badge. Polling is stopped before autoRefreshEnabled is
     * cleared, because stopAutoRefresh does nothing once the flag is false.
     */
    private void resetToDefaultPaging() {
        pageSize = 20;
        hideNewContentBadge();
        stopAutoRefresh();
        autoRefreshEnabled = false;
    }

    /**
     * Switches to one page of up to 10000 rows with fresh known ids and firstPage. Polling starts
     * only if the autorefresh setting allows it, since startAutoRefresh returns at once otherwise.
     */
    private void enableFullPaging() {
        pageSize = 10000;
        knownQuestionIds.clear();
        skipResumeRefresh = true;
        firstPage = true;
        autoRefreshEnabled = isAutoRefreshEnabled();
        startAutoRefresh();
    }

    /**
     * True only when the event's autorefresh setting equals exactly 1. A missing field counts as
     * 0.
     */
    private boolean isAutoRefreshEnabled() {
        return DataStore.findItem("questionsettings", "eventid", eventId).getOrDefault("autorefresh", "0").equals("1");
    }

    /**
     * After a marked-as-asked result, moderation mode is turned off in the title and a
     * confirmation is shown, but only when the list is not empty.
     */
    private void onQuestionMarked(Object data) {
        if (data == null)
            return;
        FeedItem selectedQuestion = (FeedItem) data;
        if (questions.size() > 0) {
            for (FeedItem item : questions) {
                if (selectedQuestion.get("id") != null && selectedQuestion.get("id").equalsIgnoreCase(item.get("id")))
                    break;
            }
            moderationToggled = false;
            updateModerationTitle();

            Snackbar.make(rootView, Localizer.getString(StringKeys.KEY_QUESTION_MARKED), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void loadMore(int offset, int limit) {
        loadQuestions(offset, limit, viewType, false);
    }


    /**
     * Offline results add rows not already listed, and the no-internet message shows whenever data
     * arrived. The empty state and the notification rule are the same as in onQuestionsResult.
     */
    private void onLocalQuestionsLoaded(Object data) {
        progressBar.setVisibility(View.GONE);
        if (data != null) {
            List<FeedItem> result = (List<FeedItem>) data;
            for (FeedItem item : result) {
                if (!questions.contains(item))
                    questions.add(item);
            }
            if (result.size() > 0) {
                listAdapter.setItems(questions, true);
            }

            Snackbar.make(rootView, Localizer.getString(StringKeys.KEY_NO_INTERNET), Snackbar.LENGTH_LONG).show();
        }

        if (questions.size() == 0) {
            questionsRecycler.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            swipeRefresh.setEnabled(false);

            if (filterItem != null && infoItem != null) {
                filterItem.setVisible(false);
                infoItem.setVisible(false);
                if (moderationItem != null) {
                    moderationItem.setVisible(false);
                }
            }
        }

        if (fromNotification) {
            if (filterItem != null) {
                filterItem.setVisible(false);
            }
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey));

        String title = getHtmlTitle();

        if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT) {
            if (title != null)
                ((TCActivity) getActivity()).getTitleView().setText(Html.fromHtml(title));
        } else {
            if (title != null)
                ((TCActivity) getActivity()).getTitleView().setText(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
        }
    }

    @Override
    public boolean onBackPressed() {
        if (moderationToggled) {
            moderationToggled = false;
            updateModerationTitle();
            questionAdapter.setModerationVisible(moderationToggled);
            return true;
        } else {
            return super.onBackPressed();
        }
    }


    /**
     * Fades the badge in over 300 ms only if it is not already visible, so repeated polls that
     * find new items do not restart the animation.
     */
    public void showNewContentBadge() {
        if (rootView != null) {
            View badge = rootView.findViewById(R.id.new_content_badge);
            if (badge.getVisibility() != View.VISIBLE) {
                AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
                fadeInAnimation.setDuration(300);
                fadeInAnimation.setFillAfter(true);
                badge.startAnimation(fadeInAnimation);
                badge.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Finds the badge again through rootView and fades it out. Nothing happens once the view has
     * been destroyed.
     */
    private void hideNewContentBadge() {
        if (rootView != null) {
            View badge = rootView.findViewById(R.id.new_content_badge);
            fadeOut(badge);
        }
    }
}
