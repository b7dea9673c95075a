/*
 * Shows a single-choice list of track or location filter rows, highlights the chosen one and
 * reports a tap to the listener. The constructor fixes which FeedItem field identifies a row, key,
 * and the starting selectedValue. Binding compares each row's key value with selectedValue to pick
 * its text colour. A tap updates selectedValue, calls the listener, rebinds every row and then
 * hides the RecyclerView this adapter was attached to, so onAttachedToRecyclerView must have run
 * before any row is tapped.
 */
package com.melvovio.app.modules.agenda;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app300000914.R;

import java.util.ArrayList;

import localization.Localizer;

/**
 * adapter for track and location filters
 */
public class FilterNameAdapter extends RecyclerView.Adapter<FilterNameAdapter.FilterNameViewHolder> {
    private Context context;
    private ArrayList<FeedItem> items;
    private AgendaFragment.FilterType filterKind;
    private FilterSelectListener listener;
    private String selectedValue;
    /**
     * FeedItem field that identifies a row and is stored in selectedValue: locationid for
     * locations and name for tracks; it is set for no other filter kind.
     */
    private String key;
    private RecyclerView recyclerView;

    public FilterNameAdapter(FilterSelectListener callback, ArrayList<FeedItem> items, AgendaFragment.FilterType filterKind, String preSelected) {
        this.items = items;
        this.listener = callback;
        this.filterKind = filterKind;
        if (filterKind == AgendaFragment.FilterType.Location)
            key = "locationid";
        else if (filterKind == AgendaFragment.FilterType.Track)
            key = "name";

        // Reading items.get(0) here needs a non-empty list whenever preSelected is empty.
        if (StringUtils.isEmpty(preSelected)) // if there is no previous selection, select top one
            selectedValue = items.get(0).get(key);
        else
            selectedValue = preSelected;
    }

    interface FilterSelectListener {
        void onFilterSelected(FeedItem item);
    }

    @Override
    public FilterNameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.filter_name_item, parent, false);

        return new FilterNameViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FilterNameViewHolder holder, int position) {
        // Location rows show locationname but are matched by locationid, so two places with the
        // same name are still told apart.
        if (filterKind == AgendaFragment.FilterType.Location)
            holder.label.setText(items.get(position).get("locationname"));
        else
            holder.label.setText(items.get(position).get(key));

        // The click handler reads the tapped item back from this tag.
        holder.itemView.setTag(items.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedItem item = (FeedItem) view.getTag();
                selectedValue = item.get(key);
                listener.onFilterSelected(item);
                // Rebinding every row moves the highlight to the new choice before the list is
                // hidden.
                notifyDataSetChanged();
                recyclerView.setVisibility(View.GONE);
            }
        });

        //set track filter circle color
        if (filterKind == AgendaFragment.FilterType.Track) {
            holder.trackCircle.setVisibility(View.VISIBLE);
            LayerDrawable backGround = (LayerDrawable) holder.trackCircle.getDrawable();
            GradientDrawable circleDrawable = (GradientDrawable) backGround.findDrawableByLayerId(R.id.track_circle);
            // A non-empty color must be a string Color.parseColor accepts, such as #FF0000; an
            // empty one falls back to black.
            if (!StringUtils.isEmpty(items.get(position).get("color")))
                circleDrawable.setColor(Color.parseColor(items.get(position).get("color")));
            else
                circleDrawable.setColor(ContextCompat.getColor(context, R.color.black));
        } else
            holder.trackCircle.setVisibility(View.GONE);

        // The match ignores case: with selectedValue track, a row whose key value is Track gets
        // navbarColor and all other rows get textcolor.
        if (!StringUtils.isEmpty(selectedValue) && selectedValue.equalsIgnoreCase(items.get(position).get(key))) {
            UiHelper.setTextColorById(R.id.tv_filter_item_name, Localizer.getColor("navbarColor"), holder.itemView);
        } else
            UiHelper.setTextColorById(R.id.tv_filter_item_name, Localizer.getColor("textcolor"), holder.itemView);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so that a tap can hide the whole list once a filter is chosen.
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class FilterNameViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        private ImageView trackCircle;

        public FilterNameViewHolder(View view) {
            super(view);
            label = view.findViewById(R.id.tv_filter_item_name);
            trackCircle = view.findViewById(R.id.iv_track_circle);
            UiHelper.setTextColorById(R.id.tv_filter_item_name, Localizer.getColor("textcolor"), view);
        }
    }
}
