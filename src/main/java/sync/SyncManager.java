/*
 * Runs one sync pass for the current event, and only when there is a context, an event id and a
 * network connection. It reads the event's stored timestamp and sends it with the update params to
 * getEvent. It then reads the timestamp again, because loadEvent writes the newer event into
 * DataStore. The "update" broadcast goes out only when the load continued and the timestamp
 * changed. Chat messages are fetched last, outside the try, so they are synced even when the event
 * load throws.
 */
package sync;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.List;

import database.DataStore;
import session.SessionManager;

/**
 * The periodic sync (TCApplication's timer): reloads the current event when the server has a newer version
 * (getEvent with the stored timestamp) and then broadcasts "&lt;package&gt;.update" with its eventid; fetches new chat messages.
 */
public class SyncManager {

    /** Blocking: runs on the timer's thread. */
    public void sync() {
        Context context = EventSession.appContext();
        String eventId = EventSession.getInstance().getEventId();
        // Offline or without an event, the pass returns before the chat sync too.
        if (context == null || StringUtils.isEmpty(eventId) || !NetworkUtils.isOnline(context))
            return;
        try {
            String before = DataStore.findItem("events", "id", eventId).get("timestamp");
            List<NameValuePair> params = SessionManager.getUpdateParams(context, eventId);
            params.add(new BasicNameValuePair("eventid", eventId));
            params.add(new BasicNameValuePair("timestamp", before));
            ApiClient.ApiResult result = new ApiClient(context).loadEvent(RequestBuilder.buildUrl("getEvent", params, true), eventId);
            // Comparing the re-read timestamp with the earlier one detects a real reload. For
            // example, "100" before and "120" after sends the broadcast, while an unchanged "100"
            // does not.
            String after = DataStore.findItem("events", "id", eventId).get("timestamp");
            if (result == ApiClient.ApiResult.Continue && after != null && !after.equals(before)) {
                Intent update = new Intent(context.getPackageName() + ".update");
                // setPackage limits delivery to receivers in this app.
                update.setPackage(context.getPackageName());
                update.putExtra("eventid", eventId);
                context.sendBroadcast(update);
            }
        } catch (Exception e) {
            Log.e("SyncManager", "event not synced: " + e.getMessage());
        }
        // Runs after the event load so chat messages are fetched whether or not the load
        // succeeded.
        ChatSync.syncMessages(context);
    }
}
