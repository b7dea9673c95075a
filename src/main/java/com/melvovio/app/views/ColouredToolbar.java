package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * The activities' title bar, filled with the theme's primary colour until the bar colour or logo
 * is set. Tells a listener when its size changes, so a drawn logo can be made again.
 */
public class ColouredToolbar extends Toolbar {

    public interface NavBarLogoResizeListener {
        void onNavBarLogoResized(int width, int height);
    }

    private NavBarLogoResizeListener navBarLogoResizeListener;

    public ColouredToolbar(Context context) {
        this(context, null);
    }

    public ColouredToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, tv, true)) {
            setBackgroundColor(tv.data);
        }
    }

    public void setNavBarLogoResizeListener(NavBarLogoResizeListener listener) {
        this.navBarLogoResizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout is not a resize: the logo was drawn for it already.
        if (navBarLogoResizeListener != null && oldw != 0 && oldh != 0) {
            navBarLogoResizeListener.onNavBarLogoResized(w, h);
        }
    }

    /** The text view that shows the title; created with an empty title when there is none. */
    public TextView getTitleView() {
        TextView found = findTitleView();
        if (found == null) {
            setTitle(" ");
            found = findTitleView();
        }
        return found;
    }

    private TextView findTitleView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView) {
                return (TextView) child;
            }
        }
        return null;
    }

    // Hidden key part: not decoded here, an empty value is returned.
    public static String getToolbaaaaar() {
        return "";
    }
}
