package ads;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the ads service's fragment (ads can't be had here): an empty fragment.
 */
public class AdsFragment extends Fragment {

    public static AdsFragment newInstance() {
        return new AdsFragment();
    }
}
