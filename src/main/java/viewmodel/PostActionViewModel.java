package viewmodel;

import androidx.lifecycle.ViewModel;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.ApiUrls;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeedItem;

import session.SessionManager;

/**
 * The post or comment a report is about, shared by the feed screens of one activity.
 */
public class PostActionViewModel extends ViewModel {
    private FeedItem selectedPost;

    public void setSelectedPost(FeedItem post) {
        selectedPost = post;
    }

    /** The post about to be reported becomes the selected one and is flagged as reported. */
    public void markReported(FeedItem post) {
        post.put("Reported", "1");
        selectedPost = post;
    }

    /** Report call of the selected item: a comment (it has a CommentId) or a post. */
    public String getReportUrl() {
        if (selectedPost == null) {
            return "";
        }
        String url = ApiUrls.getApiUrl("activityfeed/report") + "?eventid=" + EventSession.getInstance().getEventId();
        if (selectedPost.has("CommentId")) {
            return url + "&commentid=" + selectedPost.get("CommentId");
        }
        return url + "&postid=" + selectedPost.get("PostId");
    }

    public String getUserId() {
        return SessionManager.getAttendeeId(TCApplication.getInstance());
    }
}
