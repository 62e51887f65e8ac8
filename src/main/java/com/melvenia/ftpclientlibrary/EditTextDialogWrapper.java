/*
 * Shows a dialog with a text field whose positive button is enabled only while the listener's
 * onValidateInput accepts the current text; every edit and the dialog start recompute this.
 * Pressing the positive button asks onTryApply first, and only when it returns true is the dialog
 * dismissed and onApply given the text, so a rejected input keeps the dialog open. getText and the
 * button logic depend on onCreateDialog having built the views.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class EditTextDialogWrapper extends DialogWrapper {

    public interface OnEventListener {
        void onApply(String text);
        boolean onTryApply(String text);
        boolean onValidateInput(String text);
    }

    private EditText editText;
    /**
     * This class's own reference to the AlertDialog, used by updateOkButton to reach the positive
     * button.
     */
    private AlertDialog dialog;
    private final String hint;
    private final int inputType;
    private final String message;
    private final OnEventListener listener;
    private final String text;
    private final String title;
    private final String verb;

    public EditTextDialogWrapper(
            @Nullable String title,
            @Nullable String message,
            @Nullable String text,
            @Nullable String hint,
            String verb,
            OnEventListener listener) {
        // Defaults to turning off keyboard suggestions.
        this(title, message, text, hint, verb, listener, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    public EditTextDialogWrapper(
            @Nullable String title,
            @Nullable String message,
            @Nullable String text,
            @Nullable String hint,
            String verb,
            OnEventListener listener,
            int inputType) {

        this.title = title;
        this.message = message;
        this.text = text;
        this.hint = hint;
        this.verb = verb;
        this.inputType = inputType;
        this.listener = listener;
    }

    public String getText() {
        // Valid only after onCreateDialog has assigned editText.
        return editText.getText().toString();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(AppActivity activity, Bundle instanceState) {

        // Inflate layout
        View layout = activity.getLayoutInflater().inflate(R.layout.edit_field,null);

        // Has message?
        if (message != null) {
            TextView messageTextView = (TextView)layout.findViewById(R.id.text_view);
            messageTextView.setText(message);
            messageTextView.setVisibility(View.VISIBLE);
        }

        // Get edit text
        editText = (EditText)layout.findViewById(R.id.edit_text);
        editText.setInputType(inputType);

        // Has edit hint?
        if (hint != null) {
            editText.setHint(hint);
        }

        // Has edit text?
        if (text != null) {
            editText.setText(text);
            // Places the cursor after the prefilled text.
            editText.setSelection(editText.length());
        }

        // Listen to text changes
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The watcher is added after the initial setText, so the prefilled text does not
                // trigger it; onStart sets the initial button state instead.
                updateOkButton();
            }

        });

        // Create alert dialog
        dialog = new AlertDialog(activity) {

            @Override
            public void cancel() {
                // Cancel, for example from the back key, is turned into a plain Dialog dismiss.
                dismiss();
            }

            @Override
            public void onStart() {

                // Override default positive button listener to check for user input
                getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Notify listener and dismiss if dialog was accepted
                        if (listener.onTryApply(getText())) {
                            // The dialog is dismissed before onApply runs; both calls read the
                            // same text from editText.
                            dismiss();
                            listener.onApply(getText());
                        }
                    }
                });

                // Sets the enabled state for the prefilled text before any edit happens.
                updateOkButton();
            }
        };

        // Has title?
        if (title != null) {
            dialog.setTitle(title);
        }

        // Set view
        dialog.setView(layout);

        // Set buttons
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, verb, Utils.NULL_CLICK_LISTENER);
        // The click listeners set here are overridden for the positive button in onStart.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, Utils.getString(R.string.cancel), Utils.NULL_CLICK_LISTENER);

        return dialog;
    }

    /**
     * Calls getButton, so it needs the dialog already started; text edits and onStart happen only
     * then.
     */
    private void updateOkButton() {

        // Let listener validate input to enable/disable button
        boolean valid = listener.onValidateInput(getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(valid);
    }
}
