package com.melvovio.app.views;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.melvovio.app.utils.SortOption;

import java.util.List;

/**
 * Shows the app's message, input and option dialogs.
 */
public class DialogHelper {

    /** Told which option was picked: the option's id and label. */
    public interface FilterPopupListener {
        void onOptionSelected(int id, String label);
    }

    /** A message with an OK button that closes it. */
    public static SimpleDialog showAlert(Context context, boolean cancelable, String title, String message) {
        return showDialog(context, cancelable, title, message, null, null);
    }

    /** A message with one button; the listener decides what the button does. */
    public static SimpleDialog showAlert(Context context, boolean cancelable, String title, String message,
                                         String button, SimpleDialog.ButtonListener listener) {
        return showDialog(context, cancelable, title, message, button, listener);
    }

    /** A dialog with a text field; {@link SimpleDialog#getValue()} reads what was typed. */
    public static SimpleDialog showInputDialog(Context context, boolean cancelable, String title, String message,
                                               String value, int inputType, String hint,
                                               String okText, String cancelText,
                                               SimpleDialog.ButtonListener okListener,
                                               SimpleDialog.ButtonListener cancelListener) {
        SimpleDialog dialog = new SimpleDialog(context, cancelable, title, message, value, inputType, hint,
                okText, cancelText, okListener, cancelListener);
        dialog.show();
        return dialog;
    }

    /** A list of options; the listener gets the picked option's id. */
    public static void showOptionsDialog(Context context, final List<SortOption> options,
                                         final FilterPopupListener listener) {
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = options.get(i).label;
        }
        new AlertDialog.Builder(context)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SortOption option = options.get(which);
                        if (listener != null) {
                            listener.onOptionSelected(option.id, option.label);
                        }
                    }
                })
                .show();
    }

    private static SimpleDialog showDialog(Context context, boolean cancelable, String title, String message,
                                           String button, SimpleDialog.ButtonListener listener) {
        SimpleDialog dialog = new SimpleDialog(context, cancelable, title, message, null,
                SimpleDialog.NO_INPUT, null, button, null, listener, null);
        dialog.show();
        return dialog;
    }
}
