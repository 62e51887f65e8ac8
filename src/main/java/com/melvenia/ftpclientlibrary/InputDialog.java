/*
 * Builds a text-input dialog fragment whose positive button stays enabled only while the
 * callback's isValid accepts the current text. onCreateDialog inflates the edit_field layout and
 * fills in the message, hint and default text. It then builds an AlertDialog whose onStart takes
 * over the positive button, so pressing it calls onInput without closing the dialog. Each text
 * change re-runs isValid through updateButtonState. getInputText reads the field and depends on
 * onCreateDialog having set editText first.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Basic dialog with title, message and text input field available.
 */
final class InputDialog extends BaseDialogFragment {
	/**
	 * isValid is called on every text change and on start; onInput runs without closing the
	 * dialog, so the callback must dismiss it.
	 */
	interface InputCallback {
		boolean isValid(InputDialog dialog);
		void onInput(InputDialog dialog);
	}

	InputDialog(String title, String message, String text, String hint,
		String positiveButton, InputCallback callback) {
		// The default input type passes only the no-suggestions flag.
		this(title, message, text, hint, positiveButton, callback,
			InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

	InputDialog(String title, String message, String text, String hint,
		String positiveButton, InputCallback callback, int inputType) {
		super();
		this.title = title;
		this.message = message;
		this.defaultText = text;
		this.hint = hint;
		this.positiveText = positiveButton;
		this.inputType = inputType;
		this.callback = callback;
	}

	private final String title;
	private final String message;
	private final String positiveText;
	private final String defaultText;
	private final String hint;
	private final int inputType;
	private final InputCallback callback;

	/**
	 * The dialog enables the positive button if and only if the input is valid according to
	 * {@link InputCallback#isValid(InputDialog)}.
	 */
	private EditText editText;
	private android.support.v7.app.AlertDialog dialog2;

	/**
	 * getButton is called on dialog2, so this can run only once the dialog exists; it is called
	 * from onStart and on each text change.
	 */
	private void updateButtonState() {
		dialog2.getButton(DialogInterface.BUTTON_POSITIVE).
			setEnabled(callback.isValid(this));
	}

	@Override
	public Dialog onCreateDialog(BaseActivity activity, Bundle savedInstanceState) {
		// Inflated with a null root because the view is later handed to the dialog through
		// setView.
		View view = activity.getLayoutInflater().inflate(R.layout.edit_field, null);
		if (message != null) {
			TextView textView = (TextView) view.findViewById(R.id.text_view);
			textView.setText(message);
			textView.setVisibility(View.VISIBLE);
		}

		editText = (EditText) view.findViewById(R.id.edit_text);
		editText.setInputType(inputType);
		if (hint != null) editText.setHint(hint);
		if (defaultText != null) {
			editText.setText(defaultText);
			// Puts the caret after the default text, e.g. at 5 for "hello", so typing appends.
			editText.setSelection(editText.length());
		}
		// The watcher is added after the default text is set, so that setText does not reach
		// updateButtonState while dialog2 is still null.
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateButtonState();
			}

			@Override
			public void afterTextChanged(Editable s) { }
		});
		// Cancelling only dismisses; the positive button gets its own click listener once the dialog starts
		dialog2 = new android.support.v7.app.AlertDialog(activity) {
			@Override
			public void cancel() {
				dismiss();
			}

			@Override
			public void onStart() {
				// Set in onStart, after the buttons exist; this listener replaces the button's
				// default click handling, which would close the dialog.
				getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						callback.onInput(InputDialog.this);
					}
				});
				updateButtonState();
			}
		};
		if (title != null)
			dialog2.setTitle(title);
		dialog2.setView(view);
		// Clicks on this button end up in the listener installed in onStart, not in this one.
		dialog2.setButton(DialogInterface.BUTTON_POSITIVE, positiveText,
			IntentKeys.noopClickListener);
		dialog2.setButton(DialogInterface.BUTTON_NEGATIVE,
			FileUtils.getResString(R.string.cancel), IntentKeys.noopClickListener);
		return dialog2;
	}

	/**
	 * Valid only after onCreateDialog has run, since editText is null until then.
	 */
	public String getInputText() {
		return editText.getText().toString();
	}
}
