package com.melvovio.app.modules.askaquestion;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.melvovio.app.BaseFragment;
import com.melvovio.app300000914.R;

/**
 * The Q&A module's screen: a CustomViewPager whose page is the question list
 * (QuestionListFragment.newInstance with this screen's arguments, the pager and its overlay). The
 * pager makes the shown page menu-visible, which is when the list loads; results and the back key
 * go on to the page.
 */
public class QuestionPagerFragment extends BaseFragment {
    private CustomViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_question_pager, container, false);
        pager = root.findViewById(R.id.question_pager);
        final View overlay = root.findViewById(R.id.question_pager_overlay);
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return QuestionListFragment.newInstance(new Bundle(args), position, pager, overlay);
            }

            @Override
            public int getCount() {
                return 1;
            }
        });
        return root;
    }

    private Fragment page() {
        return getChildFragmentManager().getFragments().isEmpty() ? null : getChildFragmentManager().getFragments().get(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (page() != null) {
            page().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed() {
        return page() instanceof BaseFragment && ((BaseFragment) page()).onBackPressed();
    }
}
