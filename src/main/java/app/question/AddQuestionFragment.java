/*
 * Collects a question from an attendee, checks it and posts it for a session, a speaker or an
 * event. onCreateView reads the speaker, session and event ids from the arguments and binds the
 * form. loadSpeakers then either fixes one speaker from DataStore or runs a database query through
 * loader 10002. The Send menu item validates the input, and sendQuestion builds the request
 * parameters and starts loader 10001. onLoadFinished sends both loader results back into the
 * shared fields; a successful post closes the screen through the handler. The anonymous,
 * manualNameMode, selectedSpeaker and submitting fields carry state between these steps.
 */
package app.question;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.askaquestion.AsyncInputOperations;
import com.melvovio.app.modules.askaquestion.ParcelableNameValuePair;
import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.InputUtils;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app300000914.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import database.DataStore;
import session.SessionManager;
import localization.Localizer;

/**
 * It shows to reporter when he tries to send the new question.
 */
public class AddQuestionFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object> {

    /**
     * View references are set in bindViews and set to null in onDestroyView, so they are usable
     * only between those two calls.
     */
    private EditText nameInput;
    private ImageView anonymousCheckbox;
    private ImageView dropdownArrow;
    private TextView speakerNameView;
    private RelativeLayout inputLayout;
    private RelativeLayout detailLayout;
    private TextView nameLabel;
    private RelativeLayout anonymousLayout;
    private TextView companyLabel;
    private RelativeLayout speakersRow;
    private TextView questionerNameView;
    private EditText companyInput;
    private EditText questionInput;

    /** True when the questioner types name and company by hand */
    private boolean manualNameMode;

    /**
     * Toggled by the checkbox in onClick. It changes the labels in updateInputVisibility, the
     * "anonymous" parameter ("1" or "0") and which identity fields sendQuestion adds.
     */
    private boolean anonymous;

    /**
     * A non-null speakerId fixes the speaker and skips the query. sessionId, when present, picks
     * the session query and the "sessionid" parameter. eventId is sent with every question.
     */
    private String speakerId;
    private String sessionId;
    private String eventId;

    /**
     * Read once in onCreateView, so signing in or out while this screen is open does not switch
     * the panels. showAnonymousPanel comes from the "anonymous" argument and only controls whether
     * the anonymous row is shown.
     */
    private boolean loggedIn;
    private boolean showAnonymousPanel;
    /**
     * A new dialog is created each time the picker opens. A row click dismisses it.
     */
    private Dialog speakerDialog;

    /**
     * Kept as the anchor view for every Snackbar message.
     */
    private View rootView;

    /** To prevent duplicate clicks */
    private boolean submitting;

    /** To prevent multiple analytics request */
    private boolean analyticsSent;

    /**
     * The speaker attached to the next send. It can be the synthetic "any speaker" entry, which
     * sendQuestion detects by its label. currentSpeaker is set only in the fixed-speaker path.
     */
    private FeedItem selectedSpeaker;
    private FeedItem currentSpeaker = null;
    /**
     * Replaced by the result of loader 10002. When it holds more than one speaker, index 0 is the
     * synthetic "any speaker" entry, and the picker adapter gets this same list.
     */
    private List<FeedItem> speakers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu runs and the Send item is added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The id Menu.FIRST + 8999 is what onOptionsItemSelected matches on. SHOW_AS_ACTION_ALWAYS
        // keeps Send in the toolbar instead of the overflow menu.
        menu.add(Menu.NONE, Menu.FIRST + 8999, 0,
                Localizer.getString(StringKeys.SEND_MENU_TITLE)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout params are not applied; the view
        // is returned for the framework to attach.
        rootView = inflater.inflate(R.layout.fragment_add_question, null, false);
        // Arguments must be present. A missing string key gives null, which sends loadSpeakers and
        // sendQuestion down their other branches.
        Bundle bundle = getArguments();
        speakerId = bundle.getString("speakerid");
        eventId = bundle.getString("eventid");
        sessionId = bundle.getString("sessionid");
        showAnonymousPanel = bundle.getBoolean("anonymous");
        // Must be set before bindViews and loadSpeakers, because both branch on it.
        loggedIn = SessionManager.isLoggedIn(getActivity());

        bindViews(rootView);

        // Runs after bindViews because it writes to speakerNameView and dropdownArrow and calls
        // updateInputVisibility.
        loadSpeakers();

        return rootView;
    }

    /**
     * Looks up every form view, applies the Lato font, the "textcolor" colour and the localized
     * labels, and wires the checkbox and arrow to onClick. For a signed-in user it also fills the
     * profile header.
     */
    private void bindViews(View view) {
        RoundedImageView attendeeImage = (RoundedImageView) view
                .findViewById(R.id.rounded_image_attendee);
        attendeeImage.setContentDescription("general_label_image");
        TextView attendeeNameTextView = (TextView) view.findViewById(R.id.tv_name_attendee);
        TextView companyTextView = (TextView) view.findViewById(R.id.tv_company_name_attendee);
        nameInput = (EditText) view.findViewById(R.id.et_name_attendee);
        companyInput = (EditText) view.findViewById(R.id.et_company_attendee);
        anonymousCheckbox = (ImageView) view.findViewById(R.id.image_button_checked_anonymous);
        dropdownArrow = (ImageView) view.findViewById(R.id.iv_arrow_down);
        speakerNameView = (TextView) view.findViewById(R.id.tv_speaker_name);
        inputLayout = (RelativeLayout) view.findViewById(R.id.rel_attendee_data_input);
        detailLayout = (RelativeLayout) view.findViewById(R.id.rel_attendee_detail);
        TextView attendeeNameShortTextView = (TextView) view
                .findViewById(R.id.tv_profile_initial);
        anonymousLayout = (RelativeLayout) view.findViewById(R.id.rel_attendee_anonynmous);
        nameLabel = (TextView) view.findViewById(R.id.tv_label_name);
        companyLabel = (TextView) view.findViewById(R.id.tv_label_company);
        TextView speakerLabel = (TextView) view.findViewById(R.id.tv_speaker);
        TextView postAnonymousTextView = (TextView) view.findViewById(R.id.tv_post_question_anonymously);
        questionInput = (EditText) view.findViewById(R.id.tv_question);
        speakersRow = (RelativeLayout) view.findViewById(R.id.rel_show_speakers);
        questionerNameView = (TextView) view.findViewById(R.id.tv_questioner_name_center);

        UiHelper.applyLatoFont(attendeeNameTextView);
        UiHelper.applyLatoFont(companyTextView);
        UiHelper.applyLatoFont(nameInput);
        UiHelper.applyLatoFont(companyInput);
        UiHelper.applyLatoFont(speakerNameView);
        UiHelper.applyLatoFont(nameLabel);
        UiHelper.applyLatoFont(companyLabel);
        UiHelper.applyLatoFont(speakerLabel);
        UiHelper.applyLatoFont(postAnonymousTextView);
        UiHelper.applyLatoFont(questionInput);
        UiHelper.applyLatoFont(questionerNameView);

        UiHelper.setTextColorById(R.id.tv_name_attendee,
                Localizer.getColor("textcolor"), view);
        UiHelper.setTextColorById(R.id.tv_company_name_attendee,
                Localizer.getColor("textcolor"), view);
        UiHelper.setTextColorById(R.id.et_name_attendee,
                Localizer.getColor("textcolor"), view);
        UiHelper.setTextColorById(R.id.et_company_attendee,
                Localizer.getColor("textcolor"), view);
        UiHelper.setTextColorById(R.id.tv_speaker_name,
                Localizer.getColor("textcolor"), view);
        UiHelper.setTextColorById(R.id.tv_label_name,
                Localizer.getColor("textcolor"), view);
        UiHelper.setTextColorById(R.id.tv_label_company,
                Localizer.getColor("textcolor"), view);
        UiHelper.setTextColorById(R.id.tv_post_question_anonymously,
                Localizer.getColor("textcolor"), view);
        UiHelper.setTextColorById(R.id.tv_question,
                Localizer.getColor("textcolor"), view);
        UiHelper.setTextColorById(R.id.tv_questioner_name_center,
                Localizer.getColor("textcolor"), view);

        nameLabel.setText(Localizer.getString(StringKeys.NAME_LABEL));
        companyLabel.setText(Localizer.getString(StringKeys.COMPANY_LABEL));
        speakerLabel.setText(Localizer.getString(StringKeys.SPEAKER_LABEL));
        postAnonymousTextView
                .setText(Localizer.getString(StringKeys.POST_ANONYMOUSLY_LABEL));
        questionInput.setHint(Localizer.getString(StringKeys.QUESTION_HINT));

        view.setBackgroundColor(Color.TRANSPARENT);
        anonymousCheckbox.setOnClickListener(this);
        dropdownArrow.setOnClickListener(this);
        dropdownArrow.setContentDescription("general_action_filter");
        // Assumes the session returns a user whenever loggedIn is true.
        if (loggedIn) {
            final FeedItem attendee = SessionManager.getCurrentUser(getActivity());
            if (attendee.has("imageurl")) {
                // On a failed image load this falls back to the same initials display as the
                // no-image branch: the initial of "firstname" followed by the initial of "name".
                ImageLoader.Callback callback = new ImageLoader.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        attendeeImage.setVisibility(View.GONE);
                        TextView shortNameTextView = (TextView) view
                                .findViewById(R.id.tv_profile_initial);
                        shortNameTextView.setVisibility(View.VISIBLE);
                        shortNameTextView.setText(
                                StringUtils.getInitial(attendee.getString("firstname")) +
                                        StringUtils
                                                .getInitial(attendee.getString("name")));
                    }
                };
                ImageLoader.load(attendee.getString("imageurl"), attendeeImage,
                        callback);
            } else {
                attendeeImage.setVisibility(View.GONE);
                TextView shortNameTextView = (TextView) view
                        .findViewById(R.id.tv_profile_initial);
                shortNameTextView.setVisibility(View.VISIBLE);
                shortNameTextView.setText(
                        StringUtils
                                .getInitial(attendee.getString("firstname")) +
                                StringUtils
                                        .getInitial(attendee.getString("name")));
            }

            attendeeNameTextView
                    .setText(attendee.getOrDefault("firstname", "") +
                            " " + attendee.getOrDefault("name", ""));
            // Missing fields default to "", so with both absent the name is " ", which trims to
            // empty and leaves the header views untouched.
            String name = attendee.getOrDefault("firstname", "") + " " + attendee
                    .getOrDefault("name", "");
            if (name != null && name.trim().length() > 0) {
                attendeeNameTextView.setVisibility(View.VISIBLE);
                companyTextView.setVisibility(View.VISIBLE);
                attendeeNameTextView.setText(name);
                questionerNameView.setVisibility(View.GONE);
                // With a company, the name and company show on two lines. Without one, only the
                // centered questioner name is shown.
                if (attendee.has("company")) {
                    companyTextView.setText(attendee.getString("company"));
                } else {
                    attendeeNameTextView.setVisibility(View.GONE);
                    companyTextView.setVisibility(View.GONE);
                    questionerNameView.setVisibility(View.VISIBLE);
                    questionerNameView.setText(name);
                }
            }
        }
    }

    /**
     * Always applies input visibility first. With a fixed speaker the list stays empty and the
     * arrow is hidden, so the picker cannot open. Otherwise a query is built and handed to loader
     * 10002.
     */
    private void loadSpeakers() {
        updateInputVisibility();
        String query;
        if (speakerId != null) {
            FeedItem item = DataStore.findItem("speakers", "id", speakerId);
            currentSpeaker = item;
            selectedSpeaker = item;
            speakerNameView.setText(StringUtils.getFullName(item.getString("firstname"),
                    currentSpeaker
                            .getString("name")));
            dropdownArrow.setVisibility(View.GONE);
        } else {
            // The session query joins speakers to the session link table, keeps only speakers with
            // Q&A enabled and sorts case-insensitively by last name, then first name. The event
            // query has no ordering.
            if (sessionId != null) {
                query = " SELECT speakers.firstname, speakers.name , speakers.id FROM speakers "
                        + "JOIN speaker_session ON speakers.id = speaker_session.speakerid\n "
                        + "WHERE speakers.allowQandA = 1 AND speaker_session.sessionid = "
                        + sessionId + " ORDER BY speakers.name COLLATE NOCASE, "
                        + "speakers.firstname COLLATE NOCASE";
            } else {
                query = "Select firstname,name,id FROM speakers where speakers.allowQandA = 1 "
                        + "AND eventid= " + eventId;
            }
            // Wrapped with id 10002, the same id as the loader, so onLoadFinished can route the
            // result by loader id.
            QuestionRequestObject requestObject = new QuestionRequestObject(query);

            AsyncInputOperations asyncInputOperations = new AsyncInputOperations(
                    10002, requestObject);

            Bundle args = new Bundle();
            args.putParcelable("addQuestionRequestObject", asyncInputOperations);

            // initLoader returns an existing loader for 10002 if there is one, keeping its first
            // arguments. forceLoad starts a load either way.
            Loader loader = getActivity().getSupportLoaderManager()
                    .initLoader(10002, args, this);
            loader.forceLoad();
        }
    }

    /**
     * Delegates to the activity's back handling to leave this screen.
     */
    private void closeScreen() {
        getActivity().onBackPressed();
    }

    /**
     * Parameters are added in a fixed order: eventid; sessionid when present; speakerid unless
     * "any speaker" is selected; the encoded description; the anonymous flag; then identity
     * fields. The anonymous branch needs a signed-in reporter, while manual mode is only on when
     * not anonymous, so the two sources of askbyname and askbycompany never both apply.
     */
    private void sendQuestion(String question) {
        InputUtils.hideKeyboard();
        List<ParcelableNameValuePair> params = new ArrayList<>();
        params.add(new ParcelableNameValuePair(
                "eventid", eventId));

        if (sessionId != null) {
            params.add(new ParcelableNameValuePair(
                    "sessionid", sessionId));
            // At most one analytics event per send. The session event takes priority, and
            // onOptionsItemSelected resets the flag on each Send tap.
            if (!analyticsSent) {
                Analytics.instance.trackEvent("addquestion", "session", sessionId);
                analyticsSent = true;
            }
        }
        if (selectedSpeaker != null) {
            String speakerName = StringUtils.getFullName(selectedSpeaker
                    .getString("firstname"), selectedSpeaker.getString("name"));
            // The synthetic entry is recognized by comparing its full name with the localized
            // ANY_SPEAKER label, so no speakerid is sent for it.
            if (!speakerName.equalsIgnoreCase(Localizer.getString(StringKeys.ANY_SPEAKER))) {
                params.add(new ParcelableNameValuePair(
                        "speakerid", selectedSpeaker.getString("id")));
                if (sessionId == null) {
                    if (!analyticsSent) {
                        Analytics.instance
                                .trackEvent("addquestion", "speaker", selectedSpeaker.getString("id"));
                        analyticsSent = true;
                    }
                }
            }
        }
        params.add(new ParcelableNameValuePair(
                "description",
                StringUtils.encode(question)));
        params.add(new ParcelableNameValuePair(
                "anonymous",
                anonymous ? "1" : "0"));
        // Refreshed just before reading the user, so "registrant" reflects the current session.
        SessionManager.refresh(getContext());
        FeedItem reporter = SessionManager.getCurrentUser(getActivity());
        // When anonymous, the reporter's id, name and company are still sent, but only if the
        // reporter has a non-empty id.
        if (anonymous) {
            if (reporter != null && !StringUtils.isEmpty(reporter.getString("id"))) {
                params.add(new ParcelableNameValuePair(
                        "registrant", reporter.getString("id")));

                params.add(new ParcelableNameValuePair(
                        "askbyname",
                        reporter.getString("name")));
                params.add(new ParcelableNameValuePair(
                        "askbycompany", reporter
                        .getString("company")));
            }

        } else {
            if (reporter != null && !StringUtils.isEmpty(reporter.getString("id"))) {
                params.add(new ParcelableNameValuePair(
                        "registrant", reporter.getString("id")));
            }
        }

        // The emptiness check runs on untrimmed text. Blank input has already been rejected by the
        // trimmed checks in onOptionsItemSelected.
        if (manualNameMode) {
            if (nameInput.getText() != null && !StringUtils
                    .isEmpty(nameInput.getText().toString())) {

                params.add(new ParcelableNameValuePair(
                        "askbyname",
                        nameInput.getText().toString().trim()));
            }
            if (companyInput.getText() != null && !StringUtils
                    .isEmpty(companyInput.getText().toString())) {

                params.add(new ParcelableNameValuePair(
                        "askbycompany",
                        companyInput.getText().toString().trim()));
            }
        }

        QuestionRequestObject requestObject = new QuestionRequestObject(params, false);

        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(
                10001, requestObject);

        Bundle args = new Bundle();
        args.putParcelable("addQuestionRequestObject", asyncInputOperations);

        // After an earlier send, such as one that got an error response, a loader for 10001
        // already exists. restartLoader replaces it with the new arguments, whereas initLoader
        // would keep the old request and question.
        if (getActivity().getSupportLoaderManager()
                .getLoader(10001) != null) {
            getActivity().getSupportLoaderManager()
                    .restartLoader(10001, args, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager()
                    .initLoader(10001, args, this).forceLoad();
        }

    }

    /**
     * A signed-out user gets the manual input panel. Its labels depend on anonymous, and
     * manualNameMode becomes the inverse of anonymous. A signed-in user gets the profile panel,
     * and manualNameMode keeps its default of false.
     */
    private void updateInputVisibility() {
        if (!loggedIn) {
            detailLayout.setVisibility(View.GONE);
            inputLayout.setVisibility(View.VISIBLE);
            if (!anonymous) {
                nameLabel.setText(Localizer.getString(StringKeys.NAME_LABEL));
                companyLabel.setText(Localizer.getString(StringKeys.COMPANY_LABEL));
                manualNameMode = true;
            } else {
                nameLabel.setText(Localizer
                        .getString(StringKeys.ANONYMOUS_NAME_LABEL));
                companyLabel.setText(Localizer
                        .getString(StringKeys.ANONYMOUS_COMPANY_LABEL));
                manualNameMode = false;
            }
        } else {
            detailLayout.setVisibility(View.VISIBLE);
            inputLayout.setVisibility(View.GONE);
        }

        if (!showAnonymousPanel) {
            anonymousLayout.setVisibility(View.GONE);
        } else {
            anonymousLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lists the current speakers in a new dialog. The divider is a 2×2 rectangle in the
     * "cellSeparator" colour, drawn between rows along the list's orientation.
     */
    private void showSpeakerPicker() {
        speakerDialog = new Dialog(getActivity());
        speakerDialog.setTitle(Localizer.getString(StringKeys.SPEAKER_PICKER_TITLE));
        LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflater.inflate(R.layout.dialog_speaker_list, null, false);
        speakerDialog.setContentView(dialogView);

        speakerDialog.setCancelable(true);

        RecyclerView speakerRecycler = (RecyclerView) speakerDialog
                .findViewById(R.id.recycle_view_speakers);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        speakerRecycler.setLayoutManager(llm);


        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(
                speakerRecycler.getContext(),
                llm.getOrientation());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(2, 2);
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Localizer.getColor("cellSeparator"));
        mDividerItemDecoration.setDrawable(drawable);
        speakerRecycler.addItemDecoration(mDividerItemDecoration);
        speakerRecycler.setAdapter(new SpeakerAdapter(speakers));


        speakerDialog.show();

    }

    /**
     * Drops the view references so the fragment does not keep the destroyed view hierarchy alive.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        questionInput = null;
        companyInput = null;
        nameInput = null;
        anonymousCheckbox = null;
        dropdownArrow = null;
        detailLayout = null;
        speakersRow = null;
        anonymousLayout = null;
        inputLayout = null;
        companyLabel = null;
        nameLabel = null;
        speakerNameView = null;
        questionerNameView = null;
        speakerDialog = null;
        rootView = null;
    }

    /**
     * Acts only on Send, and not while a send is in flight. The checks run in order: connectivity,
     * then in manual mode name and company (a combined message when both are blank, otherwise per
     * field), then the question text. Each failed check shows a Snackbar and returns early.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST + 8999 && !submitting) {
            analyticsSent = false;
            if (NetworkUtils.isOnline(getActivity())) {
                String question = questionInput.getText().toString().trim();
                if (manualNameMode) {
                    if (nameInput.getText().toString().trim().length() == 0
                            && companyInput.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView,
                                Localizer.getString(StringKeys.ERROR_NAME_AND_COMPANY_EMPTY), Snackbar.LENGTH_LONG)
                                .show();
                        return super.onOptionsItemSelected(item);
                    } else {
                        if (nameInput.getText().toString().trim().length() == 0) {
                            Snackbar.make(rootView,
                                    Localizer.getString(StringKeys.ERROR_NAME_EMPTY), Snackbar.LENGTH_LONG)
                                    .show();
                            return super.onOptionsItemSelected(item);
                        }
                        if (companyInput.getText().toString().trim().length() == 0) {
                            Snackbar.make(rootView,
                                    Localizer.getString(StringKeys.ERROR_COMPANY_EMPTY), Snackbar.LENGTH_LONG)
                                    .show();
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                // Repeats the name and company checks when not anonymous, the anonymous panel is
                // enabled and the manual input panel is visible.
                if (!anonymous) {
                    if (showAnonymousPanel) {
                        if (inputLayout.getVisibility() == View.VISIBLE) {
                            if (nameInput.getText().toString().trim().length() == 0
                                    && companyInput.getText().toString().trim().length() == 0) {
                                Snackbar.make(rootView,
                                        Localizer.getString(StringKeys.ERROR_NAME_OR_COMPANY_EMPTY), Snackbar.LENGTH_LONG)
                                        .show();
                                return super.onOptionsItemSelected(item);
                            } else {
                                if (nameInput.getText().toString().trim().length() == 0) {
                                    Snackbar.make(rootView,
                                            Localizer.getString(StringKeys.ERROR_NAME_EMPTY), Snackbar.LENGTH_LONG)
                                            .show();
                                    return super.onOptionsItemSelected(item);
                                }
                                if (companyInput.getText().toString().trim().length() == 0) {
                                    Snackbar.make(rootView,
                                            Localizer.getString(StringKeys.ERROR_COMPANY_EMPTY), Snackbar.LENGTH_LONG)
                                            .show();
                                    return super.onOptionsItemSelected(item);
                                }
                            }
                        }
                    }
                }
                // The question is trimmed, so whitespace-only text counts as empty. submitting is
                // set before the send and cleared only by a failure response, which blocks
                // repeated taps meanwhile.
                if (question.length() > 0) {
                    submitting = true;
                    sendQuestion(question);
                } else {
                    Snackbar.make(rootView,
                            Localizer.getString(StringKeys.ERROR_QUESTION_EMPTY),
                            Snackbar.LENGTH_LONG).show();
                }
            } else {
                Snackbar.make(rootView,
                        Localizer.getString(StringKeys.ERROR_NO_CONNECTION), Snackbar.LENGTH_LONG)
                        .show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both loader ids build the same loader type. Which query or post runs comes from the
     * parcelled operations, and null arguments give null operations.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        AsyncInputOperations asyncInputOperations =
                (args != null) ? args.getParcelable("addQuestionRequestObject") : null;
        return new QuestionLoader<>(getActivity(), new ApiClient(getActivity()),
                asyncInputOperations);
    }

    /**
     * The checkbox flips anonymous, swaps its image and reapplies updateInputVisibility, which for
     * a signed-out user also flips manualNameMode.
     */
    @Override
    public void onClick(View view)  {
        int id = view.getId();
        if (id == R.id.image_button_checked_anonymous) {
            if (!anonymous) {
                anonymous = true;
                anonymousCheckbox.setImageResource(R.drawable.checkbox_checked);
                updateInputVisibility();
            } else {
                anonymous = false;
                anonymousCheckbox.setImageResource(R.drawable.checkbox_unchecked);
                updateInputVisibility();
            }
        } else if (id == R.id.iv_arrow_down) {
            // Opens only with more than one entry. Two real speakers become three entries once
            // "any speaker" is added, while a single speaker has no picker.
            if (speakers.size() > 1) {
                showSpeakerPicker();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Html.fromHtml with a flags argument exists only from API 24 (N), so older devices use
        // the one-argument form. Both branches assume the host is a TCActivity.
        if (Build.VERSION_CODES.N > android.os.Build.VERSION.SDK_INT) {
            ((TCActivity) getActivity()).getToolbar().setTitle(
                    Html.fromHtml(getHtmlTitle()));
        } else {
            ((TCActivity) getActivity()).getToolbar().setTitle(
                    Html.fromHtml(getHtmlTitle(), Html.FROM_HTML_MODE_LEGACY));
        }
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            // For example, with 3 speakers the arrow stays visible and "any speaker" is inserted
            // at index 0, giving 4 entries with it selected. With 1 speaker the arrow is hidden
            // and that speaker is selected. With 0 speakers the row is hidden and selectedSpeaker
            // keeps its previous value.
            case 10002:
                if (data != null) {
                    speakers = (ArrayList<FeedItem>) data;
                    if (speakers.size() == 0) {
                        speakersRow.setVisibility(View.GONE);
                    } else if (speakers.size() == 1) {
                        dropdownArrow.setVisibility(View.GONE);
                    }

                    if (speakers.size() > 0) {
                        selectedSpeaker = speakers.get(0);
                        String title = StringUtils
                                .getFullName(selectedSpeaker.getString("firstname"),
                                        selectedSpeaker.getString("name"));
                        speakerNameView.setText(title);

                        if (speakers.size() > 1) {
                            FeedItem anySpeaker = new FeedItem();
                            String anySpeakerLabel = Localizer
                                    .getString(StringKeys.ANY_SPEAKER);
                            anySpeaker.data.put("name", anySpeakerLabel);
                            // Adds to the list the loader returned, so the entry is also part of
                            // whatever list the loader keeps.
                            speakers.add(0, anySpeaker);
                            selectedSpeaker = speakers.get(0);
                            speakerNameView.setText(anySpeakerLabel);
                        }
                    }
                }
                break;
            case 10001:
                if (data != null) {
                    JSONObject response = (JSONObject) data;
                    String status = "";
                    String error = "";
                    // If reading "error" throws after "status" was read, error stays empty. A
                    // response with status "200" and no error key therefore still counts as
                    // success.
                    try {
                        status = response.getString("status");
                        error = response.getString("error");
                    } catch (JSONException e) {
                        submitting = false;
                        Log.e("TC : ADD_QUESTION",
                                "Error while parsing response of send question ");
                    }
                    if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                        // Closing is posted as message 2, so the back navigation runs after this
                        // loader callback has returned.
                        handler.sendEmptyMessage(2);
                    } else {
                        // Clearing submitting lets the user edit the question and tap Send again.
                        submitting = false;
                        Snackbar.make(rootView, error, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            default:
        }
    }

    /**
     * Left empty; delivered results stay in the fields they were stored in.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * Created with the thread running the field initializer. Only message 2 does anything, and it
     * closes the screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    closeScreen();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Adapter for the speaker picker. It keeps the list reference it was created with, which is
     * the fragment's speakers list at the time the dialog opens.
     */
    private class SpeakerAdapter extends RecyclerView.Adapter<SpeakerAdapter.SpeakerViewHolder> {

        private List<FeedItem> speakers;

        SpeakerAdapter(List<FeedItem> speakerItemList) {
            this.speakers = speakerItemList;
        }

        @Override
        public void onBindViewHolder(SpeakerViewHolder holder, int position) {
            // The full name goes through Html.fromHtml and then normalizeText, so markup in stored
            // names shows as plain text.
            final FeedItem speaker = speakers.get(position);

            String name = StringUtils.getFullName(speaker.getString("firstname"),
                    speaker.getString("name"));

            holder.nameView.setText(
                    StringUtils.normalizeText(Html.fromHtml(name).toString()));

        }

        @Override
        public SpeakerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_speaker_list_item, parent, false);
            return new SpeakerViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return speakers.size();
        }

        class SpeakerViewHolder extends RecyclerView.ViewHolder {

            private TextView nameView;

            /**
             * A row click reads from the fragment's speakers field by adapter position. It then
             * shows the chosen name and dismisses the dialog.
             */
            SpeakerViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedSpeaker = AddQuestionFragment.this.speakers.get(getAdapterPosition());
                        speakerNameView.setText(StringUtils
                                .getFullName(selectedSpeaker.getString("firstname"),
                                        selectedSpeaker.getString("name")));
                        speakerDialog.dismiss();
                    }
                });
                nameView = (TextView) itemView.findViewById(R.id.text_view_speaker_name);
                UiHelper.applyLatoFont(nameView);
                UiHelper.setTextColorById(R.id.text_view_speaker_name,
                        Localizer.getColor("textcolor"), itemView);
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
