package app.question;

import android.content.Context;

import com.melvovio.app.modules.askaquestion.ParcelableNameValuePair;
import com.melvovio.app.utils.ApiUrls;
import com.melvovio.app.utils.HttpPoster;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends one Q&A operation to the server: its parameters as a form POST to the operation's path
 * (the paths stubs/server's QuestionCalls answers). Blocking: QuestionLoader calls it off the main
 * thread.
 */
public class ApiClient {
    private final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    /** The answer's body, or null when the operation has no path or the call fails. */
    public String post(int operationId, List<ParcelableNameValuePair> params) {
        String path = pathOf(operationId);
        if (path == null) {
            return null;
        }
        return HttpPoster.post(ApiUrls.getApiUrl(path), new ArrayList<NameValuePair>(params), context);
    }

    static String pathOf(int operationId) {
        switch (operationId) {
            case 10001:
                return "question/ask";
            case 10003:
                return "question/list";
            case 10033:
                return "question/get";
            case 10004:
                return "question/like";
            case 10005:
                return "question/unlike";
            case 10006:
                return "question/dislike";
            case 10007:
                return "question/undislike";
            case 10008:
                return "question/markanswered";
            case 100017:
                return "question/unmarkanswered";
            case 10009:
                return "question/approve";
            case 10010:
                return "question/deny";
            case 10011:
                return "question/sendtospeaker";
            case 100018:
                return "question/unapprove";
            case 10012:
                return "question/showonexternal";
            case 10016:
                return "question/hideonexternal";
            case 10013:
                return "question/markasked";
            case 100014:
                return "question/answer";
            default:
                return null;
        }
    }
}
