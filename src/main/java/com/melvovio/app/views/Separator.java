/*
 * Builds a section header: a bold caption across the full width, on a coloured band, with both
 * colours read by name from Localizer once in the constructor, so later theme changes do not
 * recolour an existing separator.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import localization.Localizer;

/** A section header between cells: its text on the theme's separator colours. */
public class Separator extends LinearLayout {

    /**
     * Public, so callers can change the text or style after construction.
     */
    public final TextView textView;

    public Separator(Context context, String text) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Localizer.getColor("seperatorBackgroundColor"));
        // The padding is 8 dp in pixels, truncated; at density 2.0 that is 16 px above and below
        // and 32 px at the sides.
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        textView = new TextView(context);
        textView.setPadding(2 * pad, pad, 2 * pad, pad);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(Localizer.getColor("separatorTextColor"));
        textView.setText(text);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
