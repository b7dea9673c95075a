/*
 * Shows one question from the local DataStore with its asker, its speaker and its answer, and lets
 * the question's own speaker write and send an answer. onCreateView reads the ids and role from
 * the arguments, looks the question up, binds the views, and then either fills them at once or
 * first fetches the question through loader 10033. The send menu item feeds submitAnswer, which
 * runs loader 100014; onLoadFinished reads that result and, once the question comes back answered,
 * a handler message closes the screen. The fields answered, answerText, registrantRole and
 * submitting are shared across these steps. onCreateOptionsMenu needs registrantRole and
 * answerInput, which onCreateView sets.
 */
package app.question;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.askaquestion.AsyncInputOperations;
import com.melvovio.app.modules.askaquestion.ParcelableNameValuePair;
import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.ScreenTracker;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TimeUtils;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app300000914.R;

import database.DataStore;
import localization.Localizer;
import session.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Both loader ids go through the same onCreateLoader. What each request does comes from the
 * AsyncInputOperations parcelable in the loader bundle, and onLoadFinished tells the results apart
 * by loader id.
 */
public class AnswerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object> {
    /**
     * Key for every DataStore lookup of the question, both on creation and again after a fetch.
     */
    private String questionId;
    /**
     * Null when the store has no question with this id; populateQuestion then leaves every view
     * untouched.
     */
    private FeedItem question;
    private RoundedImageView attendeeImage;
    private String eventId;
    /**
     * Answer text taken from the store. When answered is true but this is null, the input is shown
     * in a locked state rather than an answer.
     */
    private String answerText;
    private TextView questionerName;
    private TextView questionerCompany;
    private TextView questionText;
    private TextView answerView;
    private EditText answerInput;
    private TextView anonymousName;
    private ImageView anonymousImage;
    private TextView profileInitial;
    private RelativeLayout answerFromSpeakerLayout;
    private RelativeLayout questionTypeAnswerLayout;
    private RoundedImageView speakerImage;
    private TextView speakerName;
    private TextView speakerCompany;
    private TextView speakerInitial;
    /**
     * Kept as a field so the speaker image error callback can still read the record after
     * populateQuestion returns.
     */
    private FeedItem speaker = null;
    private TextView speakerNameCenter;

    /**
     * Rebuilt each time the menu is created and cleared in onDestroyView.
     */
    private MenuItem menuSend;

    /**
     * Comes from the arguments, but populateQuestion can lower it to attendee. It is compared
     * case-insensitively with the speaker role to decide whether answering is allowed.
     */
    private String registrantRole;
    private View rootView;
    /**
     * True while a send is in flight, so repeated taps do nothing. It is cleared when the result
     * is an error string or a question that is still unanswered. After a successful send it stays
     * true until the screen closes.
     */
    private boolean submitting;

    private boolean fromNotification;

    /**
     * True when question_isanswered holds any value other than "0" (case ignored), so "1" gives
     * true and "0" gives false. It stays false when the field is missing.
     */
    private boolean answered;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here. The question id from the arguments becomes part of
        // the tracked screen name.
        ScreenTracker.trackScreen(this, ScreenTracker.getScreenName("102", "detail", getArguments().getString("questionid")));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Called here, after onCreateView has run, so onCreateOptionsMenu can rely on
        // registrantRole and answerInput already being set.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Id 9012 is the value onOptionsItemSelected matches to start a send.
        menuSend = menu.add(0, 9012, 0, Localizer.getString(StringKeys.SEND_MENU_TITLE));
        menuSend.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Hidden by default. Only the speaker branch below shows it.
        menuSend.setVisible(false);

        if (answered) {
            menuSend.setVisible(false);
        } else {

            // This branch is reached only for a speaker on an unanswered question. It re-enables
            // the input that populateQuestion always disables. Because populateQuestion may lower
            // registrantRole first, a speaker who does not own the question never sees send.
            if (registrantRole.equalsIgnoreCase(StringKeys.ROLE_SPEAKER)) {
                menuSend.setVisible(true);
                answerInput.setEnabled(true);
            }

        }


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_answer, null, false);
        Bundle bundle = getArguments();

        questionId = bundle.getString("questionid");
        eventId = bundle.getString("eventid");

        registrantRole = bundle.getString("registrant_role");

        // Returns null when the question is not stored locally. The notification path can then
        // fetch it.
        question = DataStore.findItem("question", "id", questionId);


        // Bundle.getBoolean returns false when the key is absent, so a normal open takes the
        // direct populate path.
        fromNotification = bundle.getBoolean("FROM_NOIFICATION");


        // With no stored question, answered stays false and answerText stays null.
        if (question != null) {
            String isAnswered = question.get("question_isanswered");
            answerText = question.get("question_answer");

            if (isAnswered != null) {
                answered = !isAnswered.equalsIgnoreCase("0");
            }


        }


        // Must run before either branch, because populateQuestion and the later loader callback
        // both write into these views.
        bindViews(rootView);

        // an unanswered question opened from a notification is fetched first
        if (!answered && fromNotification && NetworkUtils.isOnline())
            loadQuestion(questionId);
        else
            populateQuestion();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops every view reference so the fragment does not hold a destroyed view tree. Image
        // error callbacks that arrive later see null and do nothing.
        super.onDestroyView();
        anonymousImage = null;
        answerInput = null;
        answerFromSpeakerLayout = null;
        questionTypeAnswerLayout = null;
        attendeeImage = null;
        speakerImage = null;
        menuSend = null;
        speakerNameCenter = null;
        answerView = null;
        questionerCompany = null;
        questionerName = null;
        speakerCompany = null;
        speakerName = null;
        questionText = null;
        profileInitial = null;
        speakerInitial = null;
        rootView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only 9012 is handled here. Every id, handled or not, still goes on to the superclass.
        switch (item.getItemId()) {

            case 9012:
                // Ignores taps while an earlier send is still pending.
                if (!submitting) {

                    if (NetworkUtils.isOnline(getActivity())) {
                        String answerText = answerInput.getText().toString().trim();

                        // The text is trimmed first, so input made only of spaces counts as empty
                        // and shows the message instead of sending.
                        if (answerText.length() > 0) {
                            // Set before the request starts, so a second tap during the send is
                            // ignored.
                            submitting = true;
                            submitAnswer(answerText);
                        } else {
                            Snackbar.make(rootView, StringKeys.ANSWER_EMPTY_MESSAGE, Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(rootView, Localizer.getString(StringKeys.ERROR_NO_CONNECTION), Snackbar.LENGTH_LONG).show();
                    }


                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        AsyncInputOperations asyncInputOperations = null;
        // With no bundle, the loader receives null operations.
        if (args != null) {
            asyncInputOperations = args.getParcelable("addQuestionRequestObject");

        }
        // Every loader id gets the same loader type, built with a new ApiClient for the current
        // activity.
        return new QuestionLoader<>(getActivity(),
                new ApiClient(getActivity()),
                asyncInputOperations);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case 10033:
                // The result object is cast, but the new values are read by looking the question
                // up in DataStore again. answered and answerText are then recomputed by the same
                // rule as in onCreateView.
                if (data != null) {
                    QuestionRequestObject questionRequestObject = (QuestionRequestObject) data;

                    question = DataStore.findItem("question", "id", questionId);

                    if (question != null) {
                        String isAnswered = question.get("question_isanswered");
                        answerText = question.get("question_answer");
                        if (isAnswered != null) {
                            answered = !isAnswered.equalsIgnoreCase("0");
                        }


                    }

                }
                // When the fetch returned nothing, the question from onCreateView is kept, or
                // looked up once more if it was null.
                if (question == null) {
                    question = DataStore.findItem("question", "id", questionId);
                }
                populateQuestion();
                // populateQuestion locks the input: the menu, built again, unlocks it for a speaker
                getActivity().invalidateOptionsMenu();
                break;
            // A submit result is either a FeedItem for the question or an error String to show.
            case 100014:
                if (data != null) {
                    if (data instanceof FeedItem) {
                        FeedItem submittedQuestion = (FeedItem) data;

                        // Only a returned item whose id matches the shown question (case ignored)
                        // is acted on. Any other item leaves submitting as it was.
                        if (submittedQuestion.get("id") != null) {
                            if (submittedQuestion.get("id").equalsIgnoreCase(question.get("id"))) {
                                // "1" means the answer was stored: a confirmation appears and
                                // message 2 closes the screen. Any other value clears submitting
                                // so the speaker can send again.
                                if (submittedQuestion.get("question_isanswered").equalsIgnoreCase("1")) {
                                    Snackbar.make(rootView, Localizer.getString(StringKeys.ANSWER_SUBMITTED_MESSAGE), Snackbar.LENGTH_LONG).show();
                                    handler.sendEmptyMessage(2);

                                } else {
                                    submitting = false;
                                }
                            }

                        }

                    } else if (data instanceof String) {
                        // The error text is shown as given, and submitting is cleared to allow a
                        // retry.
                        Snackbar.make(rootView, (String) data, Snackbar.LENGTH_LONG).show();
                        submitting = false;
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    private void loadQuestion(String questionId) {
        // Request for loader 10033: question id, event id, this device's id and the all view type.
        // It passes false where submitAnswer passes true.
        List<ParcelableNameValuePair> args = new ArrayList<ParcelableNameValuePair>();
        args.add(new ParcelableNameValuePair("qId", questionId));
        args.add(new ParcelableNameValuePair("eventid", eventId));
        args.add(new ParcelableNameValuePair("udid", DeviceUtils.getDeviceId(getContext())));
        args.add(new ParcelableNameValuePair("viewtype", StringKeys.VIEW_TYPE_ALL));

        QuestionRequestObject requestObject = new QuestionRequestObject(args, false);

        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10033, requestObject);

        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);

        // An existing loader is restarted so it picks up this bundle; otherwise a new one is
        // created. In both cases forceLoad starts the fetch at once.
        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(10033);
        if (loader != null) {
            loader = getActivity().getSupportLoaderManager().restartLoader(10033, bundle, this);
        } else {
            loader = getActivity().getSupportLoaderManager().initLoader(10033, bundle, this);
        }
        loader.forceLoad();

    }


    /**
     * Looks up every view, then applies the font, the theme text colour, the input hint and
     * accessibility descriptions. It must run before populateQuestion, which assumes these fields
     * are set.
     */
    private void bindViews(View rootView) {
        attendeeImage = (RoundedImageView) rootView.findViewById(R.id.rounded_image_attendee);
        questionerName = (TextView) rootView.findViewById(R.id.tv_name_questioner);
        questionerCompany = (TextView) rootView.findViewById(R.id.tv_company_name_questioner);
        questionText = (TextView) rootView.findViewById(R.id.tv_question_to_speaker);
        answerView = (TextView) rootView.findViewById(R.id.tv_answer);
        answerInput = (EditText) rootView.findViewById(R.id.edit_text_answer);
        anonymousName = (TextView) rootView.findViewById(R.id.tv_questioner_name_anonymous);
        profileInitial = (TextView) rootView.findViewById(R.id.tv_profile_initial);
        answerFromSpeakerLayout = (RelativeLayout) rootView.findViewById(R.id.rel_answer_from_speaker);
        questionTypeAnswerLayout = (RelativeLayout) rootView.findViewById(R.id.rel_question_type_answer);
        speakerImage = (RoundedImageView) rootView.findViewById(R.id.rounded_image_speaker);
        speakerName = (TextView) rootView.findViewById(R.id.tv_name_speaker);
        speakerCompany = (TextView) rootView.findViewById(R.id.tv_company_name_speaker);
        speakerInitial = (TextView) rootView.findViewById(R.id.tv_profile_initial_speaker);
        speakerNameCenter = (TextView) rootView.findViewById(R.id.tv_speaker_name_center);
        anonymousImage = (ImageView) rootView.findViewById(R.id.image_view_anonymous);
        UiHelper.applyLatoFont(questionerName);
        UiHelper.applyLatoFont(questionText);
        UiHelper.applyLatoFont(answerView);
        UiHelper.applyLatoFont(answerInput);
        UiHelper.applyLatoFont(anonymousName);
        UiHelper.applyLatoFont(speakerName);
        UiHelper.applyLatoFont(speakerNameCenter);

        UiHelper.setTextColorById(R.id.tv_name_questioner, Localizer.getColor("textcolor"), rootView);
        UiHelper.setTextColorById(R.id.tv_company_name_questioner, Localizer.getColor("textcolor"), rootView);
        UiHelper.setTextColorById(R.id.tv_question_to_speaker, Localizer.getColor("textcolor"), rootView);
        UiHelper.setTextColorById(R.id.tv_answer, Localizer.getColor("textcolor"), rootView);
        UiHelper.setTextColorById(R.id.edit_text_answer, Localizer.getColor("textcolor"), rootView);
        UiHelper.setTextColorById(R.id.tv_name_speaker, Localizer.getColor("textcolor"), rootView);
        UiHelper.setTextColorById(R.id.tv_company_name_speaker, Localizer.getColor("textcolor"), rootView);
        UiHelper.setTextColorById(R.id.tv_questioner_name_anonymous, Localizer.getColor("textcolor"), rootView);
        UiHelper.setTextColorById(R.id.tv_speaker_name_center, Localizer.getColor("textcolor"), rootView);
        answerInput.setHint(Localizer.getString(StringKeys.ANSWER_HINT));
        answerInput.setContentDescription(Localizer.getString(StringKeys.ANSWER_HINT));

        // Transparent so the host container's background shows through.
        rootView.setBackgroundColor(Color.TRANSPARENT);

        attendeeImage.setContentDescription(Localizer.getString("general_label_image"));
        speakerImage.setContentDescription(Localizer.getString("general_label_image"));
        profileInitial.setContentDescription(Localizer.getString("general_label_image"));
        speakerInitial.setContentDescription(Localizer.getString("general_label_image"));

    }

    /**
     * Fills the asker, question, speaker and answer sections from question, and does nothing when
     * it is null. It always ends with the input disabled; for a speaker on an unanswered question,
     * onCreateOptionsMenu turns it back on.
     */
    private void populateQuestion() {
        if (question != null) {

            // Record of the person who asked. Its data map being empty is how the code below tells
            // that no registrant is stored.
            FeedItem registrant = DataStore.findItem("registrant", "id", question.get("question_registrantid"));

            // Speaker rights are kept only when the session's registrant id equals the question
            // speaker's registrantid. For example, session "42" and speaker "57" turns the role
            // into attendee, so send stays hidden. An empty session id, or a speaker without
            // registrantid, leaves the role unchanged.
            if (registrantRole.equalsIgnoreCase(StringKeys.ROLE_SPEAKER)) {
                String speakerId = question.get("question_speakerid");
                if (!StringUtils.isEmpty(speakerId)) {
                    FeedItem speaker = DataStore.findItem("speakers", "id", speakerId);

                    if (!StringUtils.isEmpty(SessionManager.getRegistrantId(getActivity()))) {
                        if (speaker.has("registrantid")) {
                            if (!SessionManager.getRegistrantId(getActivity()).equalsIgnoreCase(speaker.get("registrantid"))) {
                                //the logged-in registrant is not this question's speaker
                                registrantRole = StringKeys.ROLE_ATTENDEE;
                            }
                        }
                    }
                }
            }

            // A missing anonymous flag defaults to "0", so the question counts as not anonymous.
            boolean isAnonymous = question.getOrDefault("question_anonymous", "0").equalsIgnoreCase("1");

            String askedByName = question.get("question_askedbyname");
            String askedByCompany = question.get("question_askedbycompany");
            if (isAnonymous) {
                questionerName.setVisibility(View.GONE);
                questionerCompany.setVisibility(View.GONE);
                anonymousName.setVisibility(View.VISIBLE);
                anonymousName.setText(Localizer.getString(StringKeys.ANONYMOUS_NAME));
                attendeeImage.setVisibility(View.GONE);
                anonymousImage.setVisibility(View.VISIBLE);
                profileInitial.setVisibility(View.GONE);
            } else {
                // No stored registrant: the asked-by name and company from the question are used
                // with the anonymous picture. Without an asked-by name, the anonymous label is
                // shown instead.
                if (registrant.data.size() == 0) {

                    if (askedByName != null) {
                        questionerName.setText(askedByName);
                        if (askedByCompany != null) {
                            questionerCompany.setText(askedByCompany);
                        }
                        attendeeImage.setVisibility(View.GONE);
                        anonymousImage.setVisibility(View.VISIBLE);

                    } else {
                        questionerName.setVisibility(View.GONE);
                        questionerCompany.setVisibility(View.GONE);
                        anonymousName.setVisibility(View.VISIBLE);
                        anonymousName.setText(Localizer.getString(StringKeys.ANONYMOUS_NAME));
                        attendeeImage.setVisibility(View.GONE);
                        anonymousImage.setVisibility(View.VISIBLE);
                        profileInitial.setVisibility(View.GONE);
                    }
                } else if (registrant.data.size() > 0) {

                    // When a picture URL exists it is loaded, and a failed load swaps in initials.
                    // Without a URL, initials are shown at once. Either way, the initials are
                    // getInitial of firstname followed by getInitial of name.
                    if (registrant.has("imageurl")) {
                        attendeeImage.setVisibility(View.VISIBLE);
                        profileInitial.setVisibility(View.GONE);
                        ImageLoader.Callback imageLoadCallback = new ImageLoader.Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                // The views may already be cleared by onDestroyView when the load
                                // fails, so the callback checks for null first.
                                if (attendeeImage != null && profileInitial != null) {
                                    attendeeImage.setVisibility(View.GONE);
                                    profileInitial.setVisibility(View.VISIBLE);
                                    profileInitial.setText(StringUtils.getInitial(registrant.get("firstname")) + StringUtils.getInitial(registrant.get("name")));
                                }
                            }
                        };

                        ImageLoader.load(registrant.get("imageurl"), attendeeImage, imageLoadCallback);

                    } else {
                        attendeeImage.setVisibility(View.GONE);
                        profileInitial.setVisibility(View.VISIBLE);
                        String attendeeProfile = StringUtils.getInitial(registrant.get("firstname")) + StringUtils.getInitial(registrant.get("name"));
                        profileInitial.setText(attendeeProfile);
                    }
                    // The name is never null and is at least a single space. The trim test catches a
                    // registrant with neither first name nor name.
                    String fullName = registrant.getOrDefault("firstname", "") + " " + registrant.getOrDefault("name", "");
                    if (fullName != null) {
                        if (fullName.trim().length() > 0) {
                            questionerName.setVisibility(View.VISIBLE);
                            questionerCompany.setVisibility(View.VISIBLE);
                            questionerName.setText(fullName);
                            anonymousName.setVisibility(View.GONE);
                            // Without a company, the name moves to the single-line anonymousName
                            // view and the two-line name and company pair is hidden.
                            if (registrant.has("company")) {
                                questionerCompany.setText(registrant.get("company"));
                            } else {
                                questionerName.setVisibility(View.GONE);
                                questionerCompany.setVisibility(View.GONE);
                                anonymousName.setVisibility(View.VISIBLE);
                                anonymousName.setText(fullName);
                            }
                        } else {
                            questionerName.setVisibility(View.GONE);
                            questionerCompany.setVisibility(View.GONE);
                            anonymousName.setVisibility(View.VISIBLE);
                            anonymousName.setText(Localizer.getString(StringKeys.ANONYMOUS_NAME));
                            attendeeImage.setVisibility(View.GONE);
                            anonymousImage.setVisibility(View.VISIBLE);
                        }
                    }


                }
            }


            // The same cleaned text is passed both to setText and to UiHelper.setTextIfLongEnough.
            String questionDescription = StringUtils.cleanText(question.get("question_description"));

            questionText.setText(questionDescription);

            UiHelper.setTextIfLongEnough(questionText, questionDescription);
            questionText.setLinkTextColor(Color.BLUE);
            String speakerId = question.get("question_speakerid");
            // The speaker section is filled only when the question names a speaker. The record
            // from findItem is then used without a null check.
            if (speakerId != null) {
                speaker = DataStore.findItem("speakers", "id", speakerId);


                if (speaker.has("imageurl")) {
                    speakerImage.setVisibility(View.VISIBLE);
                    speakerInitial.setVisibility(View.GONE);
                    ImageLoader.Callback imageLoadCallback = new ImageLoader.Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            // Same null check as the asker callback, for the speaker views cleared
                            // in onDestroyView.
                            if (speakerImage != null && speakerInitial != null) {
                                speakerImage.setVisibility(View.GONE);
                                speakerInitial.setVisibility(View.VISIBLE);
                                String fullName = StringUtils.getFullName(speaker.get("firstname"), speaker.get("name"));

                                speakerInitial.setText(StringUtils.getInitial(fullName));
                            }
                        }
                    };
                    ImageLoader.load(speaker.get("imageurl"), speakerImage, imageLoadCallback);
                } else {
                    speakerImage.setVisibility(View.GONE);
                    speakerInitial.setVisibility(View.VISIBLE);
                    String fullName = StringUtils.getFullName(speaker.get("firstname"), speaker.get("name"));
                    speakerInitial.setText(StringUtils.getInitial(fullName));
                }

                String fullName = StringUtils.getFullName(speaker.get("firstname"), speaker.get("name"));
                if (fullName != null) {
                    if (fullName.trim().length() > 0) {
                        speakerName.setVisibility(View.VISIBLE);
                        speakerCompany.setVisibility(View.VISIBLE);
                        speakerName.setText(fullName);
                        // Without a company, the name is shown in the centred single view instead
                        // of the name and company pair.
                        if (speaker.has("company")) {
                            speakerCompany.setText(speaker.get("company"));
                        } else {
                            speakerName.setVisibility(View.GONE);
                            speakerCompany.setVisibility(View.GONE);
                            speakerNameCenter.setVisibility(View.VISIBLE);
                            speakerNameCenter.setText(fullName);
                        }
                    } else {
                        speakerName.setVisibility(View.GONE);
                        speakerCompany.setVisibility(View.GONE);
                        speakerNameCenter.setVisibility(View.VISIBLE);
                        speakerNameCenter.setText(Localizer.getString(StringKeys.ANONYMOUS_NAME));
                        speakerImage.setImageResource(R.drawable.profile_anonymous);
                    }
                }


            }


            // Locked by default. Only onCreateOptionsMenu unlocks it, and only for a speaker.
            answerInput.setEnabled(false);
            if (answered) {
                answerFromSpeakerLayout.setVisibility(View.VISIBLE);
                questionTypeAnswerLayout.setVisibility(View.GONE);

                // Marked answered but with no answer text: the input area stays visible with the
                // locked hint. Removing its key listener makes it non-editable even if it is
                // enabled later.
                if (answerText == null) {
                    answerFromSpeakerLayout.setVisibility(View.GONE);
                    questionTypeAnswerLayout.setVisibility(View.VISIBLE);
                    answerInput.setHint(Localizer.getString(StringKeys.ANSWER_LOCKED_HINT));
                    answerInput.setEnabled(false);
                    answerInput.setKeyListener(null);
                } else {
                    // The answer is read again from the question, cleaned the same way as the
                    // description.
                    answerView.setText(StringUtils.cleanText(question.get("question_answer")));
                }
            } else {
                answerFromSpeakerLayout.setVisibility(View.GONE);
                questionTypeAnswerLayout.setVisibility(View.VISIBLE);
                answerInput.setHint(Localizer.getString(StringKeys.ANSWER_HINT));
                answerInput.setContentDescription(Localizer.getString(StringKeys.ANSWER_HINT));
                // A speaker gets an empty hint and description. Anyone else gets a read-only field
                // with no key listener.
                if (registrantRole.equalsIgnoreCase(StringKeys.ROLE_SPEAKER)) {
                    answerInput.setHint("");
                    answerInput.setContentDescription("");
                } else {
                    answerInput.setEnabled(false);
                    answerInput.setKeyListener(null);
                }
            }
        }
    }

    /**
     * Builds the submit request for loader 100014 from the event, the question id, the encoded
     * answer and the session login, plus a hash with hashversion "2".
     */
    private void submitAnswer(String answer) {

        // One timestamp feeds both the hash and currenttimestamp, so the two values sent always
        // match.
        String ts = TimeUtils.getTimestamp();
        List<ParcelableNameValuePair> params = new ArrayList<>();
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("questionid", question.get("id")));
        params.add(new ParcelableNameValuePair("answer", StringUtils.encode(answer)));
        params.add(new ParcelableNameValuePair("login", SessionManager.getLogin(getContext())));
        params.add(new ParcelableNameValuePair("hashversion", "2"));
        params.add(new ParcelableNameValuePair("hash", SessionManager.computeHash(getContext(), ts)));
        params.add(new ParcelableNameValuePair("currenttimestamp", ts));

        QuestionRequestObject requestObject = new QuestionRequestObject(params, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100014, requestObject);

        Bundle b = new Bundle();
        b.putParcelable("addQuestionRequestObject", asyncInputOperations);

        // restartLoader makes a new loader with this bundle, so a send after a failed one carries
        // the current answer. forceLoad then starts the request.
        Loader loader = getActivity().getSupportLoaderManager().restartLoader(100014, b, this);
        loader.forceLoad();

    }


    /**
     * Message 2, sent after a confirmed answer, closes the screen through the activity's back
     * press. Other codes are ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {


            switch (msg.what) {
                case 2:
                    getActivity().onBackPressed();
                    break;
            }
        }

    };

}
