/*
 * Stacks three centred children in one frame: a label, an icon and a spinner. startLoading hides
 * the label, and the icon if it has a drawable, then shows the spinner and disables the button;
 * stopLoading undoes each step. performClick is gated on the enabled state, and both colour
 * setters change the shared rounded background in place.
 */
package com.melvovio.app.views.loopdcontainer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The access-code screens' button: a text or an icon on a rounded coloured box, which can show
 * a spinner in their place while its work runs (and is not clickable meanwhile).
 */
public class LoopdContainerButton extends FrameLayout {

    private final TextView textView;
    private final ImageView imageView;
    private final ProgressBar progressBar;
    /**
     * One drawable is kept for the button's life, so setButtonBackgroundColor recolours it and
     * keeps the corner radius.
     */
    private final GradientDrawable background = new GradientDrawable();

    public LoopdContainerButton(Context context) {
        this(context, null);
    }

    public LoopdContainerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // The radius is 6 dp; at density 3.0 that is 18 px.
        background.setCornerRadius(6 * density);
        background.setColor(Color.parseColor("#1565C0"));
        setBackground(background);
        setClickable(true);
        setFocusable(true);

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(16);
        // The label and the icon both fill the frame; setImageResource does not hide the label.
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The icon starts GONE, and only setImageResource makes it visible.
        imageView.setVisibility(GONE);
        int pad = (int) (8 * density);
        imageView.setPadding(pad, pad, pad, pad);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        // The spinner is a fixed 32 dp square in the centre and does not fill the button.
        int size = (int) (32 * density);
        addView(progressBar, new LayoutParams(size, size, Gravity.CENTER));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
        imageView.setVisibility(VISIBLE);
    }

    public void setButtonTextColor(int color) {
        textView.setTextColor(color);
        // The icon is tinted with the same colour as the text.
        imageView.setColorFilter(color);
    }

    public void setButtonBackgroundColor(int color) {
        background.setColor(color);
    }

    public void startLoading() {
        // INVISIBLE keeps the hidden views in the measurement, so the button keeps its size while
        // the spinner shows.
        textView.setVisibility(INVISIBLE);
        // An icon without a drawable stays GONE; stopLoading uses the same check, so it never
        // shows an empty icon.
        if (imageView.getDrawable() != null) imageView.setVisibility(INVISIBLE);
        progressBar.setVisibility(VISIBLE);
        setEnabled(false);
    }

    public void stopLoading() {
        progressBar.setVisibility(GONE);
        textView.setVisibility(VISIBLE);
        if (imageView.getDrawable() != null) imageView.setVisibility(VISIBLE);
        setEnabled(true);
    }

    @Override
    public boolean performClick() {
        // View.performClick does not check the enabled state, so this also blocks programmatic and
        // accessibility clicks during loading.
        return isEnabled() && super.performClick();
    }
}
