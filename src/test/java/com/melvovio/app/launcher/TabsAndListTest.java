/*
 * Exercises AbstractTabsFragment and AbstractListFragment inside BaseActivity through small test
 * subclasses, and exercises ObjectAdapter on its own. open starts BaseActivity with a clazz extra
 * plus arguments and idles the looper so the fragment is in contentbox1; tabs builds a Tabs with a
 * given page count. Page counts its load calls, Tabs fills tabFragments and records the selected
 * index, and Rows supplies the search box and list ids the list base class works with. The adapter
 * tests filter through a polling helper, read the rows back through shown, and pass recycled views
 * into getView.
 */
package com.melvovio.app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.AbstractTabsFragment;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ObjectAdapter;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app300000914.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import tabs.TabFragment;

/** The tabs host (one page per tab, bar hidden below two tabs) and the list screens' adapter (headers, filter, checkboxes). */
@RunWith(RobolectricTestRunner.class)
public class TabsAndListTest {

    /**
     * Counts load calls so the tabs test can check that each page was loaded exactly once; its
     * view is a bare TextView because only the count matters.
     */
    public static class Page extends BaseFragment {
        int loads;

        @Override
        public void load() {
            loads++;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new TextView(getContext());
        }
    }

    public static class Tabs extends AbstractTabsFragment {
        int selected = -1;

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Tabs are added after super.onViewCreated and before setupTabs(0), which builds the
            // pager and strip from tabFragments; the count comes from the tabs argument, so
            // tabs(2) gives Tab 0 and Tab 1.
            for (int i = 0; i < getArguments().getInt("tabs"); i++) {
                tabFragments.add(new TabFragment("Tab " + i, new Page()));
            }
            setupTabs(0);
        }

        @Override
        protected void onPageSelected(int index) {
            selected = index;
        }
    }

    public static class Rows extends AbstractListFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout root = new LinearLayout(getContext());
            root.setOrientation(LinearLayout.VERTICAL);
            EditText search = new EditText(getContext());
            search.setId(R.id.search_box);
            root.addView(search);
            ListView list = new ListView(getContext());
            list.setId(android.R.id.list);
            root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2000));
            return root;
        }
    }

    private BaseActivity open(Class<?> screen, Bundle args) {
        Context context = RuntimeEnvironment.getApplication();
        // putExtras carries args into the intent, so they reach the fragment as its arguments, for
        // example tabs and eventid.
        Intent intent = new Intent(context, BaseActivity.class).putExtra("clazz", screen.getName()).putExtras(args);
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Tabs tabs(int count) {
        Bundle args = new Bundle();
        args.putInt("tabs", count);
        args.putString("eventid", "1001");
        return (Tabs) open(Tabs.class, args).getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }

    @Test
    public void tabsShowOnePagePerTabAndHideTheBarBelowTwo() {
        Tabs two = tabs(2);
        View root = two.getView();
        ViewPager pager = root.findViewById(R.id.pager);
        // Two tabs give two pager pages, a visible tabscontainer and two strip children, the
        // second labelled Tab 1 in its textView.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, root.findViewById(R.id.tabscontainer).getVisibility());
        // The tab views sit in the first child of the tabs view, not directly under it.
        ViewGroup strip = (ViewGroup) ((ViewGroup) root.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertEquals("Tab 1", ((TextView) strip.getChildAt(1).findViewById(R.id.textView)).getText().toString());
        // Both pages were loaded once at setup, not only the page on screen.
        for (TabFragment tab : two.tabFragments) {
            assertEquals(1, ((Page) tab.content).loads);
        }
        // Clicking a tab view, once the looper has run, moves the pager, reports the index through
        // onPageSelected and marks that view selected.
        strip.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, two.selected);
        assertTrue(strip.getChildAt(1).isSelected());

        // a screen put on top and popped again brings the same tabs view back
        FragmentManager screens = two.getParentFragmentManager();
        // Replacing the tabs with another screen and then popping checks that the same root view
        // object comes back, not a newly built one.
        screens.beginTransaction().replace(R.id.contentbox1, new Page()).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        screens.popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(root, two.getView());

        Tabs one = tabs(1);
        // With one tab the bar's container is GONE.
        assertEquals(View.GONE, one.getView().findViewById(R.id.tabscontainer).getVisibility());
    }

    private void filter(ObjectAdapter adapter, String text) {
        // Android filters off the main thread and calls the listener on the main looper, so the
        // loop alternates idling the looper with 10 ms sleeps and stops after 500 rounds, about
        // five seconds; the assert fails the test if the listener never ran.
        AtomicBoolean done = new AtomicBoolean();
        adapter.getFilter().filter(text, count -> done.set(true));
        for (int i = 0; i < 500 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.get());
    }

    private List<String> shown(ObjectAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Headers are plain strings and get a # prefix, so a result list tells headers apart
            // from TCObject rows.
            out.add(item instanceof TCObject ? ((TCObject) item).getTitle() : "#" + item);
        }
        return out;
    }

    @Test
    public void listRowsWithHeadersFilterAndReportCheckedRows() {
        Rows rows = (Rows) open(Rows.class, new Bundle()).getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        // Header strings sit between TCObject rows; the last constructor argument sets childcount,
        // and the rows with 0 get a checkbox while the row with 2 does not.
        List<Object> items = new ArrayList<>(Arrays.asList("Speakers",
                new TCObject("1", "Zoë Adams", "Keynote", null, null, "childcount:0"),
                new TCObject("2", "Bob Brown", null, null, null, "childcount:0"),
                "Sponsors",
                new TCObject("3", "Acme", null, null, null, "childcount:2")));
        List<List<String>> reported = new ArrayList<>();
        // The listener receives the ids of the checked rows; each report is copied so later
        // changes to the passed list cannot alter earlier entries.
        ObjectAdapter adapter = new ObjectAdapter(rows.getContext(), items, ids -> reported.add(new ArrayList<>(ids)), false);
        rows.setListAdapter(adapter);
        assertEquals(adapter, rows.getListAdapter());

        ListView list = rows.getListView();
        View header = adapter.getView(0, null, list);
        assertEquals("Speakers", ((TextView) header.findViewById(R.id.text)).getText().toString());
        View zoe = adapter.getView(1, null, list);
        assertEquals("Zoë Adams", ((TextView) zoe.findViewById(R.id.text)).getText().toString());

        // an ASCII query finds accented titles; a header with no row after it goes
        filter(adapter, "zoe");
        assertEquals(Arrays.asList("#Speakers", "Zoë Adams"), shown(adapter));
        filter(adapter, "acm");
        assertEquals(Arrays.asList("#Sponsors", "Acme"), shown(adapter));
        // An empty query brings back all five entries, headers included.
        filter(adapter, "");
        assertEquals(5, adapter.getCount());

        // a row without children has a checkbox; checking it reports the selection
        CheckBox box = adapter.getView(1, null, list).findViewById(R.id.checkbox);
        box.performClick();
        assertEquals(Arrays.asList("1"), reported.get(reported.size() - 1));
        assertTrue(((CheckBox) adapter.getView(1, null, list).findViewById(R.id.checkbox)).isChecked());
        box.performClick();
        assertEquals(new ArrayList<String>(), reported.get(reported.size() - 1));
    }

    @Test
    public void recycledRowsTakeTheNewItemsLayoutTextsAndImage() {
        Context context = RuntimeEnvironment.getApplication();
        List<Object> items = new ArrayList<>(Arrays.asList(
                new TCObject("1", "Ann Lee", "Chair", null, null, "childcount:0"),
                new TCObject("2", "Bob Brown", null, null, null, "childcount:0"),
                new TCObject("3", "Acme", null, null, "", "childcount:2")));
        ObjectAdapter adapter = new ObjectAdapter(context, items, null, false);
        ListView list = new ListView(context);
        // Ann's row is built on the view made for Bob, who has no subtitle, so her Chair subtitle
        // must make sub1 visible again.
        View ann = adapter.getView(0, adapter.getView(1, null, list), list);
        assertEquals(View.VISIBLE, ann.findViewById(R.id.sub1).getVisibility());
        // Reusing Ann's view for Acme, childcount 2, must give a layout without a checkbox and
        // with a visible icon, and reusing that view for Bob must bring the checkbox back, so a
        // recycled view of the wrong layout is not kept.
        View acme = adapter.getView(2, ann, list);
        assertEquals(null, acme.findViewById(R.id.checkbox));
        assertEquals(View.VISIBLE, acme.findViewById(R.id.icon).getVisibility());
        assertTrue(adapter.getView(1, acme, list).findViewById(R.id.checkbox) != null);

        // initials skip a leading space and doubled spaces
        List<Object> named = new ArrayList<>(Arrays.asList(new TCObject("4", " ann  lee", null, null, "", "childcount:2")));
        // This constructor takes an extra int, 1 here, and the row then shows initials: " ann
        // lee" splits into ann and lee despite the leading and doubled spaces, and gives AL in
        // upper case.
        View row = new ObjectAdapter(context, named, 1, null, false).getView(0, null, list);
        assertEquals("AL", ((TextView) row.findViewById(R.id.initial)).getText().toString());
    }
}
