package question;

import com.melvovio.app.utils.FeedItem;

import java.util.List;

/**
 * The question list as its screen feeds it: setItems hands over the rows; morePages says whether
 * the rows end at a page boundary that may be followed by another page.
 */
public interface QuestionListAdapter {
    void setItems(List<FeedItem> items, boolean morePages);
}
