package polls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app300000914.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The feed's horizontal strip of active polls: one card a poll with its question.
 */
public class PollAdapter extends RecyclerView.Adapter<PollAdapter.PollViewHolder> {
    private final List<PollObject> polls = new ArrayList<>();

    public PollAdapter(List<PollObject> polls, PollListener listener, Context context, String moduleId, boolean standalone) {
        // the listener, module id and flag are taken for the callers' sake; cards have no actions of their own
        this.polls.addAll(polls);
    }

    public void updatePolls(List<PollObject> newPolls) {
        polls.clear();
        polls.addAll(newPolls);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PollViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PollViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_poll_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PollViewHolder holder, int position) {
        holder.nameText.setText(polls.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return polls.size();
    }

    static class PollViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;

        PollViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_poll_name);
        }
    }
}
