package com.melvovio.app.utils;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.views.loopdcontainer.LoopdContainerButton;

import localization.Localizer;

/** Sets texts and hints of views from localization keys. */
public class ViewTextUtils {

    public static void setLocalizedText(TextView textView, String key) {
        if (textView != null) textView.setText(Localizer.getString(key));
    }

    /** Sets the text of the view with the given id under root. */
    public static void setLocalizedText(View root, int id, String key) {
        if (root == null) return;
        View v = root.findViewById(id);
        if (v instanceof TextView) setLocalizedText((TextView) v, key);
    }

    public static void setLocalizedHint(EditText editText, String key) {
        if (editText != null) editText.setHint(Localizer.getString(key));
    }

    public static void setLocalizedButtonText(LoopdContainerButton button, String key) {
        if (button != null) button.setText(Localizer.getString(key));
    }
}
