/*
 * Builds a padded horizontal row around one check box. Its label, colour, starting state and
 * listener are all set in the constructor.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import localization.Localizer;

/** A cell with a labelled check box; the listener hears the user's changes. */
public class CheckboxCell extends LinearLayout {

    public final CheckBox checkBox;

    public CheckboxCell(Context context, String text, CompoundButton.OnCheckedChangeListener listener, boolean checked) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The 12 dp is converted and truncated: at density 2.625 this gives 31 px at the sides and
        // 15 px above and below.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        checkBox = new CheckBox(context);
        checkBox.setText(text);
        checkBox.setTextColor(Localizer.getColor("textcolor"));
        // The checked state is set before the listener is attached, so the starting state does not
        // reach the listener.
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(listener);
        addView(checkBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
