/*
 * Every member is a compile-time String constant and the class has no methods or state. Java
 * copies such constants into the classes that read them when those classes are compiled, so a
 * changed value reaches a caller only after that caller is compiled again.
 */
package com.melvovio.app.utils;

/**
 * Q&A constants: the roles and view types the server knows, the moderation modes of the event's
 * question settings, and the localizer keys of the Q&A screens (their texts come with the app's
 * translations: stubs/server/seed.json, key question_translations).
 */
public class StringKeys {
    /**
     * The three role strings are the same as MODERATION_ATTENDEE, MODERATION_SPEAKER and
     * MODERATION_MODERATOR, so a bare string cannot tell a role from the moderation mode of the
     * same name.
     */
    public static final String ROLE_ATTENDEE = "attendee";
    public static final String ROLE_SPEAKER = "speaker";
    public static final String ROLE_MODERATOR = "moderator";

    public static final String VIEW_TYPE_POPULAR = "popular";
    /**
     * The view type named ALL carries the value "latest"; the string "all" belongs to
     * MODERATION_ALL only.
     */
    public static final String VIEW_TYPE_ALL = "latest";

    /**
     * Only "all", "pending" and "approved" differ from every role string; the last three modes
     * repeat the role values.
     */
    public static final String MODERATION_ALL = "all";
    public static final String MODERATION_PENDING = "pending";
    public static final String MODERATION_APPROVED = "approved";
    public static final String MODERATION_MODERATOR = "moderator";
    public static final String MODERATION_SPEAKER = "speaker";
    public static final String MODERATION_ATTENDEE = "attendee";

    /** Shown as it is, not looked up. */
    public static final String ANSWER_EMPTY_MESSAGE = "Please type an answer first.";

    /**
     * From here on each value is a localizer key that starts with "qa_", not a text to show,
     * unlike ANSWER_EMPTY_MESSAGE above.
     */
    public static final String SEND_MENU_TITLE = "qa_action_send";
    public static final String NAME_LABEL = "qa_label_name";
    public static final String COMPANY_LABEL = "qa_label_company";
    public static final String ANONYMOUS_NAME_LABEL = "qa_label_name_optional";
    public static final String ANONYMOUS_COMPANY_LABEL = "qa_label_company_optional";
    public static final String SPEAKER_LABEL = "qa_label_speaker";
    public static final String POST_ANONYMOUSLY_LABEL = "qa_label_post_anonymously";
    public static final String QUESTION_HINT = "qa_hint_question";
    public static final String ANY_SPEAKER = "qa_label_any_speaker";
    public static final String SPEAKER_PICKER_TITLE = "qa_title_choose_speaker";
    /**
     * There are four separate error keys: one for both fields empty, one for either field, one for
     * the name only and one for the company only.
     */
    public static final String ERROR_NAME_AND_COMPANY_EMPTY = "qa_error_name_and_company";
    public static final String ERROR_NAME_OR_COMPANY_EMPTY = "qa_error_name_or_company";
    public static final String ERROR_NAME_EMPTY = "qa_error_name";
    public static final String ERROR_COMPANY_EMPTY = "qa_error_company";
    public static final String ERROR_QUESTION_EMPTY = "qa_error_question_empty";
    /**
     * This key and KEY_NO_INTERNET are different strings ("qa_error_no_connection" and
     * "qa_error_offline"), so each refers to its own entry.
     */
    public static final String ERROR_NO_CONNECTION = "qa_error_no_connection";

    public static final String ANONYMOUS_NAME = "qa_label_anonymous";
    public static final String ANSWER_HINT = "qa_hint_answer";
    public static final String ANSWER_LOCKED_HINT = "qa_hint_answer_locked";
    public static final String ANSWER_SUBMITTED_MESSAGE = "qa_message_answer_sent";

    public static final String KEY_NO_QUESTIONS = "qa_label_no_questions";
    public static final String KEY_TYPE_YOUR_QUESTION = "qa_label_type_question";
    public static final String KEY_INFO = "qa_action_info";
    public static final String KEY_FILTER_POPULAR = "qa_sort_popular";
    public static final String KEY_FILTER_LATEST = "qa_sort_latest";
    public static final String KEY_MODERATION_OFF = "qa_action_moderate";
    public static final String KEY_MODERATION_ON = "qa_action_moderate_done";
    public static final String KEY_NO_INTERNET = "qa_error_offline";
    public static final String KEY_LIST_TOP_ATTENDEES = "qa_label_attendee_questions";
    public static final String KEY_LIST_TOP_APPROVED = "qa_label_approved_questions";
    public static final String KEY_SPEAKER_QUESTIONS = "qa_label_speaker_questions";
    public static final String KEY_QUESTION_MARKED = "qa_message_marked_asked";
}
