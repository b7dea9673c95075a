package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melvovio.app.TCApplication;

public class InputUtils {

    /** Hides the soft keyboard of the app's current screen. */
    public static void hideKeyboard() {
        TCApplication app = TCApplication.getInstance();
        Activity activity = app == null ? null : app.getCurrentActivity();
        View focus = activity == null ? null : activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
