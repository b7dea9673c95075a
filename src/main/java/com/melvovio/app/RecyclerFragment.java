/*
 * Base fragment that looks up a RecyclerView by the fixed id recyclerView in its root view, and
 * shows or hides a placeholder view that each subclass supplies through getNoContentView.
 */
package com.melvovio.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.views.NoContentView;
import com.melvovio.app300000914.R;

public abstract class RecyclerFragment extends BaseFragment {
  @Override public void onViewCreated(View view, Bundle bundle) {
    super.onViewCreated(view, bundle);
  }

  public RecyclerView getRecyclerView() {
    // Returns null until the fragment's view exists, so callers must check the result before using
    // it.
    if (getView() == null) return null;

    return (RecyclerView) getView().findViewById(R.id.recyclerView);
  }

  public abstract NoContentView getNoContentView();

  protected void hideNoContentView() {
    ViewGroup viewGroup = getNoContentView();
    if (viewGroup != null) viewGroup.setVisibility(View.GONE);
  }

  protected void showNoContentView() {
    ViewGroup viewGroup = getNoContentView();
    if (viewGroup != null) viewGroup.setVisibility(View.VISIBLE);
  }
}
