/*
 * Base fragment for screens whose layout holds a grid, a list or both. It looks each view up again
 * from the fragment's current root view on every call, so all accessors return null before the
 * view exists or after it is destroyed. setGridAdapter and setListAdapter attach an adapter and
 * send item clicks to the overridable no-op hooks onGridItemClick and onListItemClick. It also
 * fills in a search box hint when the layout has one.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvovio.app.utils.ViewTextUtils;
import com.melvovio.app300000914.R;

public abstract class AbstractListFragment extends BaseFragment {

    /**
     * Returns null when there is no root view or when the layout has no R.id.grid.
     */
    private GridView getGridView() {
        if (getView() == null) {
            return null;
        }
        return getView().findViewById(R.id.grid);
    }

    /**
     * Empty by default. The listener installed by setGridAdapter calls it, so subclasses override
     * it to handle grid taps.
     */
    public void onGridItemClick(GridView gridView, View v, int position, long id) {
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Does nothing when the grid is missing, so a call made before the view exists is lost. Each
     * call replaces the previous click listener.
     */
    public void setGridAdapter(ListAdapter adapter) {
        if (getGridView() == null) {
            return;
        }

        getGridView().setAdapter(adapter);

        getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Passes the grid found again through getGridView rather than the parent argument.
                AbstractListFragment.this.onGridItemClick(getGridView(), view, position, id);
            }
        });
    }

    /**
     * Same contract as setGridAdapter, but for the view with android.R.id.list. Clicks reach
     * onListItemClick.
     */
    public void setListAdapter(ListAdapter adapter) {

        if (getListView() == null) {
            return;
        }

        getListView().setAdapter(adapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                AbstractListFragment.this.onListItemClick(getListView(), view, position, id);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the list's click listener so the old list no longer calls back into this
        // fragment.
        if (getListView() != null)
            getListView().setOnItemClickListener(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Localize search box hint if present
            EditText searchBox = (EditText) view.findViewById(R.id.search_box);
            // Layouts without R.id.search_box skip the hint.
            if (searchBox != null) {
                ViewTextUtils.setLocalizedHint(searchBox, "general_label_search");
            }

    }

    /**
     * Null when there is no view or no list; otherwise whatever adapter was last set on the list.
     */
    public ListAdapter getListAdapter() {
        if (getListView() == null) {
            return null;
        }

        return getListView().getAdapter();
    }

    /**
     * Uses the platform id android.R.id.list, so layouts must give their list that id to be found.
     */
    public ListView getListView() {
        if (getView() == null) {
            return null;
        }
        return getView().findViewById(android.R.id.list);
    }
}
