/*
 * Builds the whole layout in code in the constructor: a vertical column of title, message,
 * optional EditText and a right-aligned button row, which is then set as the content. Each button
 * hands its click and the dialog to its ButtonListener. The listener then decides whether to
 * dismiss the dialog, and it can read getValue first.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

/**
 * A small dialog: optional title, a message, an optional text input, and one or two buttons.
 * A button without a listener just closes the dialog.
 */
public class SimpleDialog extends AppCompatDialog {

    public interface ButtonListener {
        void onButtonClick(View view, SimpleDialog dialog);
    }

    /**
     * Adds no methods, so any of its instances can be passed where a ButtonListener is expected.
     */
    public interface OnButtonClickListener extends ButtonListener {
    }

    /** Input type meaning "no input field". */
    public static final int NO_INPUT = -1;

    /**
     * Stays null unless the constructor got an inputType other than NO_INPUT; getValue relies on
     * that.
     */
    private EditText input;

    public SimpleDialog(Context context, boolean cancelable, String title, String message,
                        String value, int inputType, String hint,
                        String okText, String cancelText,
                        ButtonListener okListener, ButtonListener cancelListener) {
        super(context);
        setCancelable(cancelable);
        // The cancelable flag also decides whether a tap outside the dialog closes it.
        setCanceledOnTouchOutside(cancelable);

        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is half the rest; at density 2.0 the sides and top get 40 px and the
        // bottom 20 px.
        root.setPadding(pad, pad, pad, pad / 2);

        // A null or empty title or message adds no view at all.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setTypeface(null, Typeface.BOLD);
            titleView.setPadding(0, 0, 0, pad / 2);
            root.addView(titleView);
        }
        if (!TextUtils.isEmpty(message)) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextSize(16);
            root.addView(messageView);
        }
        // inputType goes straight to EditText.setInputType, so it takes InputType flags. A null
        // value leaves the field empty with the hint shown.
        if (inputType != NO_INPUT) {
            input = new EditText(context);
            input.setInputType(inputType);
            input.setHint(hint);
            if (value != null) input.setText(value);
            root.addView(input);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(android.view.Gravity.END);
        // A cancel button exists only for a non-null cancelText and comes first, so OK ends the
        // row. An empty cancelText still adds it, labelled with the platform's Cancel text.
        if (cancelText != null) {
            buttons.addView(makeButton(context, cancelText, android.R.string.cancel, cancelListener));
        }
        buttons.addView(makeButton(context, okText, android.R.string.ok, okListener));
        root.addView(buttons);

        setContentView(root);
    }

    /**
     * fallbackText is a string resource id, used when text is null or empty.
     */
    private Button makeButton(Context context, String text, int fallbackText, final ButtonListener listener) {
        Button button = new Button(context);
        if (TextUtils.isEmpty(text)) {
            button.setText(fallbackText);
        } else {
            button.setText(text);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set, the dialog stays open unless the listener dismisses it.
                if (listener != null) {
                    listener.onButtonClick(v, SimpleDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        return button;
    }

    /** The text typed into the input field, or "" when the dialog has none. */
    public String getValue() {
        return input == null ? "" : input.getText().toString();
    }
}
