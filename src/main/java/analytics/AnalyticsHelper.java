/*
 * Reports a login to the analytics URL as a form POST with the action, the app id, the current
 * event's id, the session token and the time in whole seconds. HttpPoster sends it on the calling
 * thread, and its answer is not read.
 */
package analytics;

import android.content.Context;

import com.melvovio.app.utils.ApiUrls;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.HttpPoster;
import com.melvovio.app.utils.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/** Posts usage events to the analytics URL. Blocking: call it off the main thread. */
public class AnalyticsHelper {

    public static void trackLogin(Context context, String sessionToken) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("action", "login"));
        params.add(new BasicNameValuePair("appid", Logger.appId));
        params.add(new BasicNameValuePair("eventid", EventSession.getInstance().getEventId()));
        params.add(new BasicNameValuePair("token", sessionToken));
        // Integer division drops the milliseconds, so 1500 ms becomes 1.
        params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
        HttpPoster.post(ApiUrls.getAnalyticsUrl(), params, context);
    }
}
