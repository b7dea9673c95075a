/*
 * These tests call ActivityFeedRepository directly, with no UI, against the server from setUp, and
 * check paging, filtering, sorting, like toggling and a failing report. Each list the repository
 * returns begins with a header item whose KEY_POST_COUNT counts the posts on that page, so a
 * list's size is that count plus 1. page() fixes most of fetchPosts' flags, which keeps each test
 * to topic, sort, offset and two source switches. Each test signs in again in setUp.
 */
package com.melvovio.app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.modules.activityFeed1.ActivityFeedRepository;
import com.melvovio.app.modules.activityFeed1.ReportDialog;
import com.melvovio.app.utils.FeedItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import viewmodel.PostActionViewModel;

/** The feed calls' rules, through the app's repository against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {
    /**
     * JUnit creates a new test instance for each test, so every test gets its own repository.
     */
    private final ActivityFeedRepository repository = new ActivityFeedRepository();
    private Context context;

    @Before
    public void setUp() throws Exception {
        FeedTestSupport.signIn(true);
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * organizer is passed through, social fills both of its flag positions, and the remaining
     * flags are fixed; the tests pass null for topic when they want no topic.
     */
    private List<FeedItem> page(String topic, String sort, String offset, boolean organizer, boolean social) {
        return repository.fetchPosts(context, topic, sort, offset, organizer, true, true, social, social, false);
    }

    /** Pages hold 10 posts, newest first; the header counts the page (the app's next offset adds it up). */
    @Test
    public void pagingByOffsetWithHeaderCounts() {
        // Offset "0" requests the first page, which holds the header plus 10 posts, 11 items in
        // all.
        List<FeedItem> first = page(null, "mostrecent", "0", true, true);
        assertEquals("10", first.get(0).get("KEY_POST_COUNT"));
        assertEquals("2", first.get(0).get("KEY_POST_SOCIAL_COUNT"));
        assertEquals(11, first.size());
        // The loop starts at 2 so that index 0, the header, is never compared; timestamps are
        // compared as strings, so "newest first" here means descending string order.
        for (int i = 2; i < first.size(); i++) {
            assertTrue(first.get(i - 1).get("TimeStampCreated").compareTo(first.get(i).get("TimeStampCreated")) >= 0);
        }
        // Offsets add up as the app's next offset does: 0 + 10 gives 10, where the last 2 posts
        // come back; 10 + 2 gives 12, where only the header is left, so the size is 1.
        assertEquals("2", page(null, "mostrecent", "10", true, true).get(0).get("KEY_POST_COUNT"));
        assertEquals(1, page(null, "mostrecent", "12", true, true).size());
    }

    /** Source flags, topics and most-popular order decide which posts come and in what order. */
    @Test
    public void filtersTopicsAndPopularOrder() {
        // With both source switches off and the general topic selected, 5 posts remain, and every
        // one of them comes from a speaker or an attendee.
        List<FeedItem> people = page("TOPIC_ID_GENERAL_", "mostrecent", "0", false, false);
        assertEquals("5", people.get(0).get("KEY_POST_COUNT"));
        for (FeedItem post : people.subList(1, people.size())) {
            assertTrue(post.get("SourceType").equals("speaker") || post.get("SourceType").equals("attendee"));
        }
        List<FeedItem> keynotes = page("t1", "mostrecent", "0", true, true);
        assertEquals("3", keynotes.get(0).get("KEY_POST_COUNT"));
        List<FeedItem> popular = page(null, "mostpopular", "0", true, true);
        // The check starts at index 2, skipping the header, and LikeCount must never increase down
        // the list.
        for (int i = 2; i < popular.size(); i++) {
            assertTrue(Integer.parseInt(popular.get(i - 1).get("LikeCount")) >= Integer.parseInt(popular.get(i).get("LikeCount")));
        }
        // One is subtracted for the header, so exactly one post carries the keynote hashtag.
        assertEquals(1, repository.fetchHashtagPosts(context, "mostrecent", "0", "keynote", true).size() - 1);
    }

    /** A like is the user's own: a second like takes it back; the answer carries the new counts. */
    @Test
    public void likeTogglesPerUser() throws Exception {
        // fetchPost returns the post synchronously, or null when the id is unknown, as the last
        // test shows.
        FeedItem post = repository.fetchPost(context, "p5");
        int count = Integer.parseInt(post.get("LikeCount"));
        // A one-element array lets the anonymous listener store the answer for the test to read;
        // the answer is posted to the main looper, which waitFor pumps.
        FeedItem[] answer = new FeedItem[1];
        ActivityFeedRepository.ResultListener listener = new ActivityFeedRepository.ResultListener() {
            @Override
            public void onResult(Object item, Object result) {
                answer[0] = (FeedItem) result;
            }
        };
        repository.sendLike(context, post, listener);
        FeedTestSupport.waitFor(() -> answer[0] != null);
        // The first like adds 1 to the count, sets Like to "1", and records the signed-in user's
        // name as LastLike.
        assertEquals(String.valueOf(count + 1), answer[0].get("LikeCount"));
        assertEquals("1", answer[0].get("Like"));
        assertEquals("Anna Berg", answer[0].get("LastLike"));
        // The answer is cleared so the next wait sees the second answer and not the first one
        // again.
        answer[0] = null;
        repository.sendLike(context, post, listener);
        FeedTestSupport.waitFor(() -> answer[0] != null);
        // The second like on the same item undoes the first, and a fresh fetch shows the count
        // back at its starting value.
        assertEquals(String.valueOf(count), repository.fetchPost(context, "p5").get("LikeCount"));
    }

    /** An unknown post is not found, and its report fails. */
    @Test
    public void unknownPostIsNotFoundNorReported() throws Exception {
        assertNull(repository.fetchPost(context, "nope"));
        FeedItem post = new FeedItem();
        post.put("PostId", "nope");
        PostActionViewModel viewModel = new PostActionViewModel();
        // The post has only a PostId, and that id is what getReportUrl builds the report address
        // from.
        viewModel.markReported(post);
        Boolean[] sent = new Boolean[1];
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        new ReportDialog(activity, viewModel.getReportUrl(), success -> sent[0] = success).show();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        FeedTestSupport.waitFor(() -> sent[0] != null);
        assertFalse(sent[0]);
    }
}
