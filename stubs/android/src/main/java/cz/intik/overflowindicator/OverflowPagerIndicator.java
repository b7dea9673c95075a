package cz.intik.overflowindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The project's own page indicator for a paging RecyclerView (the overflow indicator library is not
 * served by Maven Central): one dot a page, at most MAX_DOTS, the selected page's dot dark, the others light.
 */
public class OverflowPagerIndicator extends View {
    private static final int MAX_DOTS = 9;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerView recyclerView;
    private int selected;

    public OverflowPagerIndicator(Context context) {
        this(context, null);
    }

    public OverflowPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Follows the list's adapter: the dots are redrawn whenever its items change. */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                invalidate();
            }
        });
        invalidate();
    }

    public void onPageSelected(int position) {
        selected = position;
        invalidate();
    }

    private int getPageCount() {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return 0;
        }
        return recyclerView.getAdapter().getItemCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dot = Math.round(8 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(dot * 2 * MAX_DOTS, widthMeasureSpec), resolveSize(dot * 2, heightMeasureSpec));
    }

    /** With more pages than dots, the window of dots moves so the selected one stays visible. */
    @Override
    protected void onDraw(Canvas canvas) {
        int count = Math.min(getPageCount(), MAX_DOTS);
        if (count == 0) {
            return;
        }
        int first = Math.max(0, Math.min(selected - MAX_DOTS / 2, getPageCount() - count));
        float radius = getHeight() / 4f;
        float step = radius * 3;
        float start = (getWidth() - step * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(first + i == selected ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(start + i * step, getHeight() / 2f, radius, paint);
        }
    }
}
