/*
 * Adapter that binds stored event rows (FeedItem with id, name, eventlogo, dateto) to cells.
 * editMode decides both whether the remove mark shows and whether a tap opens the event. A removal
 * only changes the stored row and then calls the listener. The adapter's own list stays as it was
 * until the owner passes a new one through setItems and refreshes the view.
 */
package com.melvovio.app.loopdcontainer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.utils.DeepLinkHelper;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app300000914.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import database.DataStore;

/**
 * The events visited before, as a horizontal row of logos with names. A tap opens the event; in
 * edit mode each event shows a remove mark that takes it off the list.
 */
public class RecentEventsAdapter extends RecyclerView.Adapter<RecentEventsAdapter.Holder> {

    /**
     * Called after an event is taken off the visited list, so the owner can reload the list.
     */
    public interface Listener {
        void onRecentEventsUpdated();
    }

    private final Context context;
    private final Listener listener;
    private List<FeedItem> items;
    private boolean editMode;

    public RecentEventsAdapter(Context context, List<FeedItem> items, Listener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Does not notify the view, so the caller must call notifyDataSetChanged after it.
     */
    public void setItems(List<FeedItem> items) {
        this.items = items;
    }

    /**
     * Rebinding every cell makes each one pick up the new remove-mark visibility.
     */
    public void setEditMode() {
        editMode = true;
        notifyDataSetChanged();
    }

    public void exitEditMode() {
        editMode = false;
        notifyDataSetChanged();
    }

    /** The first event that has not ended yet (the list runs oldest first), else the last one. */
    public int getScrollPosition() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        for (int i = 0; i < items.size(); i++) {
            // Both sides are zero-padded year-month-day text, so string order matches day order. A
            // missing dateto is "", which sorts before any day, so that event counts as ended. A
            // dateto that carries a time after the day still compares greater than or equal to
            // today on that day.
            if (items.get(i).getOrDefault("dateto", "").compareTo(today) >= 0) {
                return i;
            }
        }
        // When every event has ended this is the last index; an empty list gives -1.
        return items.size() - 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.cell_recent_event, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final FeedItem event = items.get(position);
        String name = event.getOrDefault("name", "");
        holder.name.setText(name);
        ImageLoader.loadOrInitials(holder.logo, holder.initial, event.get("eventlogo"), name);
        holder.remove.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Each bind sets a new listener that holds this cell's event, so a reused cell removes the
        // right row.
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event stays stored; it is only no longer counted as visited.
                ContentValues values = new ContentValues();
                values.put("datafromgeteventcall", "0");
                // The row is matched by the event's id; the change shows only once the listener's
                // owner reloads.
                DataStore.update("events", values, "id = ?", new String[]{event.get("id")});
                listener.onRecentEventsUpdated();
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editMode) {
                    // The cast needs the adapter to have been built with an Activity as its
                    // context.
                    DeepLinkHelper.openEvent((Activity) context, event.get("id"), false);
                }
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView initial;
        final ImageView logo;
        final View remove;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.text);
            initial = view.findViewById(R.id.initial);
            logo = view.findViewById(R.id.icon);
            remove = view.findViewById(R.id.recent_event_remove);
        }
    }
}
