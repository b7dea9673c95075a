package app.leaderboard;

import android.content.Context;

import com.melvovio.app.utils.ApiUrls;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.HttpPoster;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import session.SessionManager;

/**
 * The leaderboard of the current event (POST leaderboard/leaders): the top three and a page of entries from the
 * offset on (-1: the window around the current user). Entries: Position, Points, FirstName, Name, ImageUrl,
 * RegistrantId. Blocking: call it off the main thread.
 */
public class LeaderboardApi {

    /** The entries, or null when the call fails. */
    public List<FeedItem> fetchLeaders(Context context, int offset) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", EventSession.getInstance().getEventId()));
        params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
        params.add(new BasicNameValuePair("token", SessionManager.getSessionToken(context)));
        String answer = HttpPoster.post(ApiUrls.getApiUrl("leaderboard/leaders"), params, context);
        if (answer == null) {
            return null;
        }
        try {
            JSONArray rows = new JSONArray(answer);
            List<FeedItem> items = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                FeedItem item = new FeedItem();
                for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    item.put(key, row.optString(key));
                }
                items.add(item);
            }
            return items;
        } catch (JSONException e) {
            return null;
        }
    }
}
