package com.melvovio.app.utils;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;

import localization.Localizer;

/** Cell backgrounds that ripple in the theme's highlight colour when touched. */
public class RippleHelper {

    public static Drawable createSelector(int normalColor) {
        return new RippleDrawable(ColorStateList.valueOf(Localizer.getColor("tableviewHighlight")),
                new ColorDrawable(normalColor), null);
    }
}
