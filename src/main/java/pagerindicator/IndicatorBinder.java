/*
 * Turns a horizontal RecyclerView into a pager. bind attaches a PagerSnapHelper so each fling
 * settles on exactly one item, then adds a scroll listener that, once scrolling stops, finds the
 * snapped child and passes its adapter position to the overflow indicator the binder was built
 * with.
 */
package pagerindicator;

import android.view.View;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import cz.intik.overflowindicator.OverflowPagerIndicator;

/**
 * Makes a horizontal RecyclerView page one item at a time and tells the indicator which page it
 * settled on.
 */
public class IndicatorBinder {
    private final OverflowPagerIndicator indicator;

    public IndicatorBinder(OverflowPagerIndicator indicator) {
        this.indicator = indicator;
    }

    public void bind(RecyclerView recyclerView) {
        final PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                // Only the idle state is handled, so the indicator moves once per settled page,
                // not while dragging or settling.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                View snapped = snapHelper.findSnapView(view.getLayoutManager());
                // findSnapView gives null when the layout manager shows no child, such as with an
                // empty adapter; then the indicator is left as it was.
                if (snapped != null) {
                    indicator.onPageSelected(view.getChildAdapterPosition(snapped));
                }
            }
        });
    }
}
