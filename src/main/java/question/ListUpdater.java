package question;

import com.melvovio.app.utils.FeedItem;

import java.util.ArrayList;

/**
 * QuestionListAdapter under the name QuestionListFragment2 uses.
 */
public interface ListUpdater extends QuestionListAdapter {
    default void update(ArrayList<FeedItem> items, boolean morePages) {
        setItems(items, morePages);
    }
}
