/*
 * Edits one extension-to-content-type mapping. The Apply button stays disabled while the content
 * type field is empty, and pressing it validates both fields, showing an error dialog and staying
 * open on bad input. The dialog closes and hands the pair to save only when the listener reports
 * the extension available.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

final class FileTypeEditorDialog extends BaseDialogFragment {
	interface Listener {
		void save(String extension, String contentType);

		boolean isExtensionAvailable(String extension);
	}

	private EditText extensionEdit;
	private EditText contentTypeEdit;

	private final String extension;
	private final String contentType;
	private final Listener listener;

	FileTypeEditorDialog(String extension, String contentType, Listener listener) {
		this.extension=extension;
		this.contentType=contentType;
		this.listener=listener;
	}

	/**
	 * Rejects any dot; an empty extension is allowed, and anything else must also be a valid file
	 * name, so "tar.gz" fails.
	 */
	private boolean isValidExtension(String extension) {
		return !extension.contains(".") && (extension.equals("") || FileUtils.isValidFileName(extension));
	}

	private boolean isValidContentType(String contentType) {
		return FileUtils.isMimeType(contentType);
	}

	private void updateApplyButton() {
		((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!contentTypeEdit.getText().toString().equals(""));
	}

	@Override
	public Dialog onCreateDialog(BaseActivity activity, Bundle savedInstanceState) {
		// One watcher on both fields rechecks the Apply button on every edit.
		TextWatcher textWatcher=new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateApplyButton();
			}
		};

		View view = activity.getLayoutInflater().inflate(R.layout.file_type_editor, null, false);
		extensionEdit=(EditText) view.findViewById(R.id.extension_edit_text);
		extensionEdit.setText(extension);
		extensionEdit.addTextChangedListener(textWatcher);
		contentTypeEdit=(EditText) view.findViewById(R.id.content_type_edit_text);
		contentTypeEdit.setText(contentType);
		contentTypeEdit.addTextChangedListener(textWatcher);

		// When a content type is given, the extension is locked and focus moves to the content
		// type, so only the type can change; contentType must not be null here.
		if (!contentType.equals("")) {
			extensionEdit.setEnabled(false);
			contentTypeEdit.requestFocus();
		}

		AlertDialog dialog=new AlertDialog(activity) {
			@Override
			public void onStart() {
				// Replacing the button's click handler after start keeps AlertDialog from closing
				// on its own, so failed validation leaves the dialog open.
				getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String extension=extensionEdit.getText().toString();
						String contentType=contentTypeEdit.getText().toString();

						if (!isValidExtension(extension)) {
							getSession().addDialog(new MessageDialog(R.string.invalid_extension));
							return;
						}

						if (!isValidContentType(contentType)) {
							getSession().addDialog(new MessageDialog(R.string.invalid_content_type));
							return;
						}

						// An unavailable extension leaves the dialog open, with no message from
						// this code.
						if (listener.isExtensionAvailable(extension)) {
							dismiss();
							listener.save(extension, contentType);
						}
					}
				});
				// The buttons exist only once the dialog has started, so the first enable check
				// runs here.
				updateApplyButton();
			}
		};

		dialog.setView(view);
		// The no-op listeners only create the buttons; the positive one gets its real handler in
		// onStart.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.apply), IntentKeys.noopClickListener);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), IntentKeys.noopClickListener);
		return dialog;
	}
}
