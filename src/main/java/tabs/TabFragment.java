package tabs;

import com.melvovio.app.BaseFragment;

/**
 * One tab of a tabs screen: its title and the fragment shown as its page.
 */
public class TabFragment {

    public String title;
    public BaseFragment content;

    public TabFragment(String title, BaseFragment content) {
        this.title = title;
        this.content = content;
    }
}
