/*
 * Shows topic filters as switches and other filter kinds as check boxes, and keeps the chosen
 * entries in selected, an insertion-ordered map from item id to name. Every item starts selected.
 * Each switch or box tap, and each tap on a check-box row, updates that map and refuses to clear
 * its last entry. It then passes the map itself to the listener with refresh true and rebinds all
 * rows so that checked state and dimming follow the map. The adapter is the click listener for
 * both widget kinds, and onClick routes by view id.
 */
package com.melvovio.app.modules.agenda;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app300000914.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import localization.Localizer;

/**
 * An adapter for recycleview to show Topic filters
 */
public class TopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private ArrayList<FeedItem> items = new ArrayList<>();
    private AgendaFragment.FilterType filterKind;
    /**
     * Keyed by id, so items sharing an id hold one entry with the later name, and an id removed
     * and added again moves to the end.
     */
    private LinkedHashMap<String, String> selected = new LinkedHashMap<>();
    private TopicAdapter.SelectionListener listener;

    private View currentView;
    /**
     * Taken from the parent in onCreateViewHolder and used for the Toast, so it is set before any
     * row exists to be tapped.
     */
    private Context context;

    public TopicAdapter(ArrayList<FeedItem> items, TopicAdapter.SelectionListener listener, AgendaFragment.FilterType filterKind) {
        this.items = items;
        this.listener = listener;
        this.filterKind = filterKind;

        // Every item starts selected, so the at-least-one rule holds from the start when items is
        // non-empty.
        for (FeedItem item : items)
            selected.put(item.get("id"), item.get("name"));
    }

    interface SelectionListener {
        void onSelectionChanged(LinkedHashMap<String, String> selected, boolean refresh);
    }

    /**
     * The type depends only on filterKind, so all rows in one adapter share a single layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (filterKind == AgendaFragment.FilterType.Topic)
            return 0; //we have switch for topic filters
        else
            return 1;//check boxes for other filter types
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // getItemViewType returns only 0 and 1, matching the SwitchViewHolder and
        // CheckBoxViewHolder layouts.
        switch (viewType) {
            case 0:
                currentView = inflater.inflate(R.layout.agenda_topic_item, parent, false);
                holder = new SwitchViewHolder(currentView);
                break;
            case 1:
                currentView = inflater.inflate(R.layout.agenda_timeline_topic_item, parent, false);
                holder = new CheckBoxViewHolder(currentView);
                break;
        }

        return holder;
    }

    //for switch and check box views
    @Override
    public void onClick(View v) {
        // Both widgets have already toggled before this runs, so isChecked gives the new state.
        switch (v.getId()) {
            case R.id.switch_topic:
                boolean state = false;
                Switch changedSwitch = null;

                if (v instanceof Switch) {
                    changedSwitch = (Switch) v;
                    state = changedSwitch.isChecked();
                }
                FeedItem item = (FeedItem) v.getTag();
                String id = item.get("id");
                // Turning on adds the id only if it is absent; turning off removes it unless it is
                // the last entry. Example: with ids 1 and 2 selected, switching off 1 leaves {2};
                // switching off 2 after that is refused, the switch is set back on, a Toast shows
                // and the listener is not called.
                if (state) {
                    if (selected.get(id) == null)
                        selected.put(id, item.get("name"));
                } else {
                    if (selected.get(id) != null) {
                        if (selected.size() > 1) {
                            selected.remove(id);
                        } else {
                            changedSwitch.setChecked(true);
                            Toast.makeText(context, Localizer.getString("agenda_label_one_should_be_selected"), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                // The listener gets the live map, not a copy, so later taps change what it holds.
                listener.onSelectionChanged(selected, true);
                notifyDataSetChanged();
                break;

            case R.id.check_box_session_group:
                toggleCheckBox(v);
                break;
        }
    }

    /**
     * Shared by box taps through onClick and by row taps from CheckBoxViewHolder; either way the
     * view's tag must hold the row's FeedItem.
     */
    private void toggleCheckBox(View v) {
        boolean state = false;
        if (v instanceof CheckBox) { //currently we need to handle only checkbox now
            state = ((CheckBox) v).isChecked();
        } else {
            // A tap on the row beside the box flips the row's selection.
            state = selected.get(((FeedItem) v.getTag()).get("id")) == null;
        }

        FeedItem item = (FeedItem) v.getTag();
        String id = item.get("id");
        if (state) {
            if (selected.get(id) == null)
                selected.put(id, item.get("name"));
        } else {
            // This is the same at-least-one rule as the switch path. On refusal a clicked box is
            // turned back on, the listener is not called and nothing is rebound.
            if (selected.get(id) != null) {
                if (selected.size() > 1) {
                    selected.remove(id);
                } else {
                    if (v instanceof CheckBox)
                        ((CheckBox) v).setChecked(true);
                    Toast.makeText(context, Localizer.getString("agenda_label_one_should_be_selected"), Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        listener.onSelectionChanged(selected, true);
        // Rebinding afterwards also updates a box whose row was tapped, since its checked state
        // was not changed directly.
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    class SwitchViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private Switch switchView;

        public SwitchViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.text_view_topic_name);
            switchView = itemView.findViewById(R.id.switch_topic);
            UiHelper.setTextColorById(R.id.header_text, Localizer.getColor("separatorTextColor"), itemView);
        }
    }

    class CheckBoxViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;

        public CheckBoxViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.check_box_session_group);
            checkBox.setTextColor(Localizer.getColor("textcolor"));
            // A tap on the row outside the box lands here; tagging the row with the item at its
            // current adapter position lets toggleCheckBox read it as it would a box tap.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FeedItem item = items.get(getAdapterPosition());
                    view.setTag(item);
                    toggleCheckBox(view);
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Checked state and alpha are set from selected on every bind, so a recycled row does not
        // keep a previous item's state: selected rows are opaque and others are drawn at half
        // alpha.
        switch (holder.getItemViewType()) {
            case 0:
                SwitchViewHolder viewHolder = (SwitchViewHolder) holder;
                viewHolder.switchView.setTag(items.get(position));
                // The adapter itself handles the switch click, and the tag tells onClick which
                // item changed.
                viewHolder.switchView.setOnClickListener(this);
                viewHolder.nameView.setText(items.get(position).get("name"));
                if (selected.get(items.get(position).get("id")) != null) {
                    viewHolder.switchView.setChecked(true);
                    viewHolder.nameView.setAlpha(1.0f);
                } else {
                    viewHolder.switchView.setChecked(false);
                    viewHolder.nameView.setAlpha(.5f);
                }
                break;

            case 1:
                CheckBoxViewHolder checkBoxHolder = (CheckBoxViewHolder) holder;
                checkBoxHolder.checkBox.setText(items.get(position).get("name"));
                // Tag and listener are set on each bind because the holder may be reused for
                // another position.
                checkBoxHolder.checkBox.setTag(items.get(position));
                checkBoxHolder.checkBox.setOnClickListener(this);
                if (selected.get(items.get(position).get("id")) != null) {
                    checkBoxHolder.checkBox.setChecked(true);
                    checkBoxHolder.checkBox.setAlpha(1.0f);
                } else {
                    checkBoxHolder.checkBox.setChecked(false);
                    checkBoxHolder.checkBox.setAlpha(.5f);
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
