package app.question;

import android.content.ContentValues;
import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.melvovio.app.modules.askaquestion.AsyncInputOperations;
import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.FeedItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import database.DataStore;

/**
 * Runs one Q&A operation off the main thread. An SQL request is read from the local store
 * (ArrayList of FeedItem). A server operation answers: for the list (10003) and one question
 * (10033) the request object holding the questions as its result, for asking (10001) the JSONObject,
 * for the others the question as a FeedItem; a body that is not JSON is the server's error text
 * (String); a failed call is null. Every question that comes back is saved into the local
 * `question` table with its eventid.
 */
public class QuestionLoader<D> extends AsyncTaskLoader<D> {
    /** The columns of the local question table. */
    private static final String[] COLUMNS = {"id", "eventid", "question_sessionid", "question_speakerid",
            "question_questionstatus", "question_answer", "question_isanswered", "question_timestampcreated",
            "like_count", "dislike_count", "question_registrantid", "question_anonymous", "question_askedbyname",
            "question_askedbycompany", "question_description", "question_showonexternalscreen"};

    private final ApiClient apiClient;
    private final AsyncInputOperations operations;

    public QuestionLoader(Context context, ApiClient apiClient, AsyncInputOperations operations) {
        super(context);
        this.apiClient = apiClient;
        this.operations = operations;
    }

    @SuppressWarnings("unchecked")
    @Override
    public D loadInBackground() {
        return (D) load();
    }

    private Object load() {
        if (operations == null) {
            return null;
        }
        QuestionRequestObject request = operations.getRequestObject();
        if (request.getSql() != null) {
            return new ArrayList<>(DataStore.queryList(request.getSql()));
        }
        String body = apiClient.post(operations.getOperationId(), request.getParams());
        if (body == null) {
            return null;
        }
        body = body.trim();
        try {
            switch (operations.getOperationId()) {
                case 10003:
                case 10033:
                    JSONArray array = new JSONArray(body);
                    List<FeedItem> questions = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        questions.add(save(array.getJSONObject(i), request.getParam("eventid")));
                    }
                    request.setResult(questions);
                    return request;
                case 10001:
                    return new JSONObject(body);
                default:
                    return save(new JSONObject(body), request.getParam("eventid"));
            }
        } catch (JSONException e) {
            return body;
        }
    }

    /** The question as a FeedItem, written over its row in the local question table. */
    private static FeedItem save(JSONObject json, String eventId) {
        FeedItem item = new FeedItem();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!json.isNull(key)) {
                item.put(key, json.optString(key));
            }
        }
        if (!item.has("eventid") && eventId != null) {
            item.put("eventid", eventId);
        }
        if (item.has("id") && item.has("question_description")) {
            ContentValues values = new ContentValues();
            for (String column : COLUMNS) {
                if (item.has(column)) {
                    values.put(column, item.get(column));
                }
            }
            String[] id = {item.get("id")};
            if (DataStore.update("question", values, "id = ?", id) == 0) {
                DataStore.insert("question", values);
            }
        }
        return item;
    }
}
