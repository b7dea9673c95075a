/*
 * Base fragment for tabbed screens tied to an event. onCreate takes the event id from the
 * arguments, falling back to the session's default event. onCreateView inflates the tabs layout
 * once and returns the same root on later calls. Subclasses fill tabFragments and then call
 * setupTabs or setupDefaultTabs once the view exists. setupTabs binds a ViewPager and tab strip to
 * those fragments, loads each tab's content and forwards page changes to the abstract
 * onPageSelected. A child result code of 415 without data is passed on and closes the hosting
 * activity.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.utils.EventSession;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.app300000914.R;

import tabs.TabFragment;
import tabs.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTabsFragment extends BaseFragment {

    public String eventId;
    /**
     * Must be filled before setupTabs runs, because the pager adapter is built from this list.
     */
    public List<TabFragment> tabFragments = new ArrayList<TabFragment>();
    protected PagerSlidingTabStrip tabStrip;
    protected TabPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here. A missing "eventid" yields null and falls through
        // to the default below.
        eventId = getArguments().getString("eventid");

        if (eventId == null) {
            eventId = EventSession.getInstance().getDefaultEventId();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hands a 415 result up to the caller, carrying this fragment's event id and a module link
        // made from the "launcherid" argument. For example, launcherid "7" gives "/launcherId:7",
        // and a missing one gives "/launcherId:null" through string concatenation.
        if (resultCode == 415 && data == null) {
            Intent intent = new Intent();

            intent.putExtra("eventid", eventId);

            intent.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));
            getActivity()
                    .setResult(415, intent);
            getActivity().finish();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is kept across view recreation. A view can have only one parent, so it is
        // detached from its old parent first, if the container has not removed it already;
        // otherwise returning it would throw.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tabs, container, false);
            // Only a freshly inflated view hides these buttons; a reused root keeps its earlier
            // state.
            rootView.findViewById(R.id.add_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.fab).setVisibility(View.GONE);
        } else {
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewReused = true;
        }

        return rootView;
    }

    /**
     * Receives the index of the newly selected page from the listener added in setupTabs.
     */
    protected abstract void onPageSelected(int index);

    protected void setupDefaultTabs() {
        setupTabs(0);
    }

    /**
     * Needs getView() to be non-null, so call it from onViewCreated or later. The layout must
     * contain R.id.pager, R.id.tabs and R.id.tabscontainer.
     */
    protected void setupTabs(int defTab) {
        pagerAdapter = new TabPagerAdapter(tabFragments, getChildFragmentManager());
        final ViewPager mViewPager = getView().findViewById(R.id.pager);
        mViewPager.setAdapter(pagerAdapter);

        tabStrip = getView().findViewById(R.id.tabs);
        tabStrip.setShouldExpand(true);
        tabStrip.setViewPager(mViewPager);
        final View tabscontainer = getView().findViewById(R.id.tabscontainer);

        // Page 0 is the pager's starting page, so only other indices need an explicit move. For
        // example, defTab 2 scrolls the strip to tab 2 and selects page 2.
        if (defTab != 0) {
            tabStrip.scrollToTab(defTab, 0);
            mViewPager.setCurrentItem(defTab);
        }

        // With one tab (size 1 < 2) or none, the whole strip container is hidden.
        if (tabFragments.size() < 2) tabscontainer.setVisibility(View.GONE);

        for (TabFragment tabFragment : tabFragments) {
            // Loads the content of every tab at once, not when a tab is first selected.
            tabFragment.content.load();
        }

        tabStrip.applyStyle(getActivity(), tabscontainer);

        // Marks the container important for accessibility only after a 500 ms delay.
        tabscontainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                tabscontainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }, 500);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageSelected(int position) {
                AbstractTabsFragment.this.onPageSelected(position);
            }
        });
    }
}
