package com.melvovio.app;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvovio.app.utils.UiHelper;
import com.melvovio.app.views.ColouredToolbar;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the app's activities. Its title bar is a {@link ColouredToolbar} set as the support
 * action bar: always when {@link #useToolbar} is set before onCreate, otherwise when the theme asks
 * for an action bar. Subscriptions added to {@link #getErrorHandler()} end with the activity.
 */
public class TCActivity extends AppCompatActivity implements ColouredToolbar.NavBarLogoResizeListener {

    /** Data the screens keep for this process; TCApplication wipes local data while it is empty. */
    public static Map<String, Object> dataCache = new HashMap<>();

    protected boolean useToolbar;

    private final CompositeDisposable errorHandler = new CompositeDisposable();
    private ColouredToolbar toolbar;
    private boolean barPrepared;
    private boolean withToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prepareBar();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        errorHandler.clear();
        super.onDestroy();
    }

    /** Decides once, before any content exists, whether the toolbar replaces the window's bar. */
    private void prepareBar() {
        if (barPrepared) return;
        barPrepared = true;
        TypedArray a = obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.windowActionBar});
        boolean themeBar = a.getBoolean(0, false);
        a.recycle();
        withToolbar = useToolbar || themeBar;
        if (withToolbar) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        prepareBar();
        if (!withToolbar) {
            super.setContentView(layoutResID);
            return;
        }
        LinearLayout root = buildBarRoot();
        View content = getLayoutInflater().inflate(layoutResID, root, false);
        addContent(root, content);
    }

    @Override
    public void setContentView(View view) {
        prepareBar();
        if (!withToolbar) {
            super.setContentView(view);
            return;
        }
        addContent(buildBarRoot(), view);
    }

    private LinearLayout buildBarRoot() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (toolbar == null) {
            toolbar = new ColouredToolbar(this);
        }
        if (toolbar.getParent() != null) {
            ((ViewGroup) toolbar.getParent()).removeView(toolbar);
        }
        TypedValue tv = new TypedValue();
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return root;
    }

    private void addContent(LinearLayout root, View content) {
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        super.setContentView(root);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
    }

    public CompositeDisposable getErrorHandler() {
        return errorHandler;
    }

    /** The title bar, or null when this activity shows none. */
    public ColouredToolbar getToolbar() {
        return toolbar;
    }

    /** The text view showing the bar's title. */
    public TextView getTitleView() {
        return toolbar == null ? null : toolbar.getTitleView();
    }

    /** The bar's size changed after the logo was drawn: draw the logo again for the new size. */
    @Override
    public void onNavBarLogoResized(int width, int height) {
        UiHelper.setupToolbarDefault(this);
    }
}
