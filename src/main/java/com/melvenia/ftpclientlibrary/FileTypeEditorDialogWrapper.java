/*
 * Dialog for entering or changing a mapping from a file extension to a content type, returned
 * through OnApplyListener. When a non-empty content type is passed in, the extension field is
 * locked and focus moves to the content type. Apply stays enabled only while the content type
 * field is non-empty, checked on each edit of either field and when the dialog starts. Pressing
 * Apply checks the extension, then the content type, then the listener's onValidate; only when all
 * pass does the dialog close and onApply run, and a failed format check shows an error dialog
 * while this one stays open.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public final class FileTypeEditorDialogWrapper extends DialogWrapper {
    public interface OnApplyListener {
        /**
         * Returning false leaves the dialog open with no message from this class.
         */
        boolean onValidate(String extension);
        void onApply(String extension, String contentType);
    }

    private final String extension;
    private final String contentType;
    private final OnApplyListener listener;
    private EditText extensionEditText;
    private EditText contentTypeEditText;

    public FileTypeEditorDialogWrapper(String extension, String contentType, OnApplyListener listener) {
        this.extension = extension;
        this.contentType = contentType;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(AppActivity activity, Bundle savedInstanceState) {
        // One watcher serves both fields; only onTextChanged acts.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        View view = activity.getLayoutInflater().inflate(R.layout.file_type_editor, null, false);
        extensionEditText = (EditText) view.findViewById(R.id.extension_edit_text);
        // The text is set before the watcher is added, so filling in the starting values does not
        // call updateButton.
        extensionEditText.setText(extension);
        extensionEditText.addTextChangedListener(watcher);
        contentTypeEditText = (EditText) view.findViewById(R.id.content_type_edit_text);
        contentTypeEditText.setText(contentType);
        contentTypeEditText.addTextChangedListener(watcher);
        // contentType must not be null here; a non-empty value means the extension cannot be
        // changed.
        if (!contentType.equals("")) {
            extensionEditText.setEnabled(false);
            contentTypeEditText.requestFocus();
        }
        AlertDialog dialog = new AlertDialog(activity) {
            @Override
            public void onStart() {
                // The positive listener is replaced here because the one set through setButton
                // would dismiss the dialog on every click, even when a check fails.
                getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String extension = extensionEditText.getText().toString();
                        String contentType = contentTypeEditText.getText().toString();
                        if (!isValidExtension(extension)) {
                            getDialogController().showDialog(new AlertDialogWrapper(R.string.invalid_extension));
                        }
                        else if (!isValidContentType(contentType)) {
                            getDialogController().showDialog(new AlertDialogWrapper(R.string.invalid_content_type));
                        }
                        else if (listener.onValidate(extension)) {
                            dismiss();
                            listener.onApply(extension, contentType);
                        }
                    }
                });
                // Sets the starting state of Apply, e.g. disabled when the dialog opens with an
                // empty content type.
                updateButton();
            }
        };
        dialog.setView(view);
        // The buttons must be set here so getButton in onStart can find them; the positive click
        // is replaced there.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.apply), Utils.NULL_CLICK_LISTENER);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), Utils.NULL_CLICK_LISTENER);
        return dialog;
    }

    private boolean isValidExtension(String extension) {
        // No dot is allowed, and empty is accepted: "txt" passes if it is a valid filename,
        // "tar.gz" fails, "" passes.
        return (!extension.contains(".")) && (extension.equals("") || Utils.isValidFilename(extension));
    }

    private boolean isValidContentType(String contentType) {
        return Utils.isValidContentType(contentType);
    }

    private void updateButton() {
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!contentTypeEditText.getText().toString().equals(""));
    }
}
