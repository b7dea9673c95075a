/*
 * Binds a list of question FeedItems into item_question rows and turns each row button into a call
 * on QuestionCallbacks, which sends the matching request. The screen pushes new data through
 * setItems() and switches the moderation block with setModerationVisible(); both redraw every row.
 * For each row, the role decides which moderation buttons show, the event settings decide like and
 * dislike, and the item's own fields decide the labels and which request a toggle sends. Binding
 * the last row of a full page makes one loadMore() call for each setItems().
 */
package com.melvovio.app.modules.askaquestion;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app300000914.R;

import java.util.ArrayList;
import java.util.List;

import database.DataStore;
import localization.Localizer;
import question.QuestionCallbacks;
import question.QuestionListAdapter;

/**
 * The rows of a question list: asker, question, state, like/dislike (as the event's question
 * settings allow) and, while moderation is switched on, the moderator's or speaker's actions. A tap
 * on a row opens the question with its answer. The last row of a full page asks its screen for the
 * next page.
 */
public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionHolder> implements QuestionListAdapter {
    /**
     * The list passed in is kept, not copied, and the "asked" action removes rows from it in
     * place.
     */
    private List<FeedItem> items;
    private final FragmentActivity activity;
    private final QuestionCallbacks callbacks;
    private final String role;
    /**
     * Event question settings; when null, like and dislike are both hidden.
     */
    private final FeedItem settings;
    private final int pageSize;
    /**
     * Set only by setItems() and cleared as soon as the next page is requested, so one list yields
     * at most one loadMore(); it starts false, so nothing is paged before the first setItems().
     */
    private boolean morePages;
    private boolean moderationVisible;

    public QuestionAdapter(ArrayList<FeedItem> items, FragmentActivity activity, QuestionCallbacks callbacks,
                           String role, FeedItem settings, int pageSize) {
        this.items = items;
        this.activity = activity;
        this.callbacks = callbacks;
        this.role = role;
        this.settings = settings;
        this.pageSize = pageSize;
    }

    @Override
    public void setItems(List<FeedItem> items, boolean morePages) {
        this.items = items;
        this.morePages = morePages;
        notifyDataSetChanged();
    }

    public void setModerationVisible(boolean visible) {
        moderationVisible = visible;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public QuestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QuestionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_question, parent, false));
    }

    @Override
    public void onBindViewHolder(QuestionHolder holder, int position) {
        final FeedItem item = items.get(position);
        // Shows the asker and the creation time with a dot between them; a missing timestamp
        // leaves only the name and separator.
        holder.asker.setText(askerOf(item) + "  ·  " + item.getOrDefault("question_timestampcreated", ""));
        holder.question.setText(StringUtils.cleanText(item.get("question_description")));
        holder.status.setText(statusOf(item));

        // Each vote button needs its setting to be "1"; a missing setting counts as "0".
        boolean allowLike = settings != null && "1".equals(settings.getOrDefault("allowlike", "0"));
        boolean allowDislike = settings != null && "1".equals(settings.getOrDefault("allowdislike", "0"));
        // like_dislike holds the user's current vote, so a tap on an active button withdraws the
        // vote and a tap on an inactive one casts it; the label shows the count, for example Like
        // (3).
        final boolean liked = "like".equals(item.get("like_dislike"));
        final boolean disliked = "dislike".equals(item.get("like_dislike"));
        bindAction(holder.like, allowLike, Localizer.getString("qa_action_like") + " (" + item.getOrDefault("like_count", "0") + ")", liked,
                v -> {
                    if (liked) {
                        callbacks.sendUnlikeRequest(item);
                    } else {
                        callbacks.sendLikeRequest(item);
                    }
                });
        bindAction(holder.dislike, allowDislike, Localizer.getString("qa_action_dislike") + " (" + item.getOrDefault("dislike_count", "0") + ")", disliked,
                v -> {
                    if (disliked) {
                        callbacks.sendUndislikeRequest(item);
                    } else {
                        callbacks.sendDislikeRequest(item);
                    }
                });

        // Roles are compared case-insensitively.
        boolean moderator = StringKeys.ROLE_MODERATOR.equalsIgnoreCase(role);
        boolean speaker = StringKeys.ROLE_SPEAKER.equalsIgnoreCase(role);
        // The block shows only while moderation is switched on and the role is moderator or
        // speaker; other roles never see it.
        holder.moderation.setVisibility(moderationVisible && (moderator || speaker) ? View.VISIBLE : View.GONE);
        final boolean approved = "approved".equals(item.get("question_questionstatus"));
        final boolean answered = "1".equals(item.get("question_isanswered"));
        final boolean external = "1".equals(item.get("question_showonexternalscreen"));
        // Approve, reject, send-to-speaker and external-screen buttons are shown to moderators
        // only, while the answered and asked buttons below pass true and are never hidden by role.
        bindAction(holder.approve, moderator, Localizer.getString(approved ? "qa_action_unapprove" : "qa_action_approve"), approved,
                v -> {
                    if (approved) {
                        callbacks.sendUnapproveRequest(item);
                    } else {
                        callbacks.sendApproveRequest(item);
                    }
                });
        bindAction(holder.deny, moderator, Localizer.getString("qa_action_reject"), false, v -> callbacks.sendDenyRequest(item));
        bindAction(holder.forward, moderator, Localizer.getString("qa_action_send_to_speaker"), false,
                v -> callbacks.sendForwardToSpeakerRequest(item));
        bindAction(holder.answered, true, Localizer.getString(answered ? "qa_action_mark_unanswered" : "qa_action_mark_answered"), answered,
                v -> {
                    if (answered) {
                        callbacks.sendUnmarkAnsweredRequest(item);
                    } else {
                        callbacks.sendMarkAnsweredRequest(item);
                    }
                });
        bindAction(holder.external, moderator, Localizer.getString(external ? "qa_action_hide_on_screen" : "qa_action_show_on_screen"), external,
                v -> {
                    if (external) {
                        callbacks.sendUnshowOnExternalRequest(item);
                    } else {
                        callbacks.sendShowOnExternalRequest(item);
                    }
                });
        bindAction(holder.asked, true, Localizer.getString("qa_action_mark_asked"), false, v -> {
            // an asked question leaves the open list
            int at = items.indexOf(item);
            if (at >= 0) {
                items.remove(at);
                notifyItemRemoved(at);
            }
            callbacks.sendMarkAskedRequest(item);
        });

        holder.itemView.setOnClickListener(v -> openAnswer(item));

        // Asks for more only at the last row of a list whose size is a whole number of pages: with
        // pageSize 20 and 40 items, binding row 39 calls loadMore(40, 20), while 35 items mean a
        // short last page and no request.
        if (morePages && position == items.size() - 1 && items.size() % pageSize == 0) {
            morePages = false;
            final int offset = items.size();
            // Posted so it runs after the bind pass, as RecyclerView does not accept data-change
            // notifications while it is laying out.
            holder.itemView.post(() -> callbacks.loadMore(offset, pageSize));
        }
    }

    /**
     * Every property is set on each bind because rows are recycled; the on colour marks a toggle
     * that is currently active.
     */
    private void bindAction(TextView view, boolean shown, String label, boolean on, View.OnClickListener listener) {
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
        view.setText(label);
        view.setTextColor(ContextCompat.getColor(view.getContext(), on ? R.color.qa_action_on : R.color.qa_action));
        view.setOnClickListener(listener);
    }

    /**
     * The anonymous flag wins, then a stored asker name, then the registrant record found by id,
     * and finally the anonymous label when that name is empty.
     */
    private String askerOf(FeedItem item) {
        if ("1".equals(item.get("question_anonymous"))) {
            return Localizer.getString(StringKeys.ANONYMOUS_NAME);
        }
        if (!StringUtils.isEmpty(item.get("question_askedbyname"))) {
            return item.get("question_askedbyname");
        }
        FeedItem registrant = DataStore.findItem("registrant", "id", item.get("question_registrantid"));
        String name = StringUtils.getFullName(registrant.get("firstname"), registrant.get("name"));
        return StringUtils.isEmpty(name) ? Localizer.getString(StringKeys.ANONYMOUS_NAME) : name;
    }

    /**
     * Answered wins over the moderation status; only approved, denied and senttospeaker get a
     * label, built as qa_label_status_ plus the status, and any other value, or none, gives empty
     * text.
     */
    private String statusOf(FeedItem item) {
        if ("1".equals(item.get("question_isanswered"))) {
            return Localizer.getString("qa_label_answered");
        }
        String status = item.get("question_questionstatus");
        if ("approved".equals(status) || "denied".equals(status) || "senttospeaker".equals(status)) {
            return Localizer.getString("qa_label_status_" + status);
        }
        return "";
    }

    /** Opens the question with its answer; a speaker may answer it there. */
    private void openAnswer(FeedItem item) {
        Intent intent = new Intent();
        intent.putExtra("questionid", item.get("id"));
        intent.putExtra("eventid", item.get("eventid"));
        intent.putExtra("registrant_role", role);
        ActivityNavigator.openScreen(activity, intent, "app.question.AnswerFragment", Localizer.getString("qa_title_question"));
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding does not search the view
     * tree again.
     */
    static class QuestionHolder extends RecyclerView.ViewHolder {
        final TextView asker;
        final TextView question;
        final TextView status;
        final TextView like;
        final TextView dislike;
        final View moderation;
        final TextView approve;
        final TextView deny;
        final TextView forward;
        final TextView answered;
        final TextView external;
        final TextView asked;

        QuestionHolder(View view) {
            super(view);
            asker = view.findViewById(R.id.tv_row_asker);
            question = view.findViewById(R.id.tv_row_question);
            status = view.findViewById(R.id.tv_row_status);
            like = view.findViewById(R.id.btn_row_like);
            dislike = view.findViewById(R.id.btn_row_dislike);
            moderation = view.findViewById(R.id.layout_row_moderation);
            approve = view.findViewById(R.id.btn_row_approve);
            deny = view.findViewById(R.id.btn_row_deny);
            forward = view.findViewById(R.id.btn_row_forward);
            answered = view.findViewById(R.id.btn_row_answered);
            external = view.findViewById(R.id.btn_row_external);
            asked = view.findViewById(R.id.btn_row_asked);
        }
    }
}
