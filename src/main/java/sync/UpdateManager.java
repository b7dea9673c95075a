package sync;

import android.content.Context;

import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.RequestBuilder;

import org.json.JSONArray;

import session.SessionManager;

/** Sends values the attendee changed on a detail screen to the server (POST metavalues/submit). */
public class UpdateManager {

    /** Posts the meta values [{metaId,parentType,name,type,parentId,value,language}] of the current event. */
    public static void submitMetaValues(Context context, JSONArray values) {
        new RequestBuilder(context, "metavalues/submit")
                .addParam("eventid", EventSession.getInstance().getEventId())
                .addParam("token", SessionManager.getSessionToken(context))
                .addParam("metavalues", values.toString())
                .usePost()
                .execute();
    }
}
