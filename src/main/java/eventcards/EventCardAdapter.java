/*
 * Binds each FeedItem of the given list to a card inflated from cell_loopd_event_card. A tap
 * stores the event id in EventSession, then starts LoopdSplashActivity with the timeline flag and
 * the eventid extra.
 */
package eventcards;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.loopdcontainer.LoopdSplashActivity;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app300000914.R;

import java.util.List;

/**
 * The events running today as full-width cards (name, dates, address, logo or initials); a tap
 * opens the event like a timeline row.
 */
public class EventCardAdapter extends RecyclerView.Adapter<EventCardAdapter.Holder> {
    private final Context context;
    /**
     * The list is kept as passed; after it changes, the adapter must be notified before the
     * RecyclerView shows the change.
     */
    private final List<FeedItem> items;

    public EventCardAdapter(Context context, List<FeedItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the parent only
        // supplies the layout params.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.cell_loopd_event_card, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final FeedItem event = items.get(position);
        String name = event.getOrDefault("name", "");
        holder.name.setText(name);
        String from = event.getOrDefault("datefrom", "");
        String to = event.getOrDefault("dateto", "");
        // From "A" to "A" shows "A", from "A" to "B" shows "A - B", and two missing dates show "".
        holder.dates.setText(from.equals(to) ? from : from + " - " + to);
        holder.address.setText(event.getOrDefault("address", ""));
        ImageLoader.loadOrInitials(holder.logo, holder.initial, event.get("eventlogo"), name);
        // The listener is set again on every bind because holders are recycled, so each click
        // captures the event currently bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LoopdSplashActivity.class);
                intent.putExtra(LoopdSplashActivity.EXTRA_FROM_TIMELINE, true);
                intent.putExtra("eventid", event.get("id"));
                // The id goes both into EventSession and into the intent, before the activity
                // starts.
                EventSession.getInstance().setEventId(context, event.get("id"));
                context.startActivity(intent);
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView dates;
        final TextView address;
        final TextView initial;
        final ImageView logo;

        Holder(View view) {
            super(view);
            // Each id must exist in cell_loopd_event_card; otherwise findViewById returns null and
            // binding fails.
            name = view.findViewById(R.id.text);
            dates = view.findViewById(R.id.event_start_date);
            address = view.findViewById(R.id.location);
            initial = view.findViewById(R.id.initial);
            logo = view.findViewById(R.id.icon);
        }
    }
}
