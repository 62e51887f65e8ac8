/*
 * Shows an AlertDialog with an optional title, message, item list and up to three buttons, each
 * added only when its text is non-null. The short constructors resolve string resources and add a
 * Close positive button with no listener. Every choice goes through notifyResult. A list tap
 * passes the item index (0, 1, …). A button passes its DialogInterface constant (positive -1,
 * negative -2, neutral -3). A cancel passes Integer.MIN_VALUE, so none of these values overlap.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Generic message dialog fragment.
 */
public final class MessageDialog extends BaseDialogFragment {
	public MessageDialog(int messageId) {
		this(null, FileUtils.getResString(messageId), null,
			FileUtils.getResString(R.string.close), null, null, null);
	}

	public MessageDialog(int titleId, int messageId) {
		this(FileUtils.getResString(titleId), FileUtils.getResString(messageId), null,
			FileUtils.getResString(R.string.close), null, null, null);
	}

	public MessageDialog(int titleId, String message) {
		this(FileUtils.getResString(titleId), message, null,
			FileUtils.getResString(R.string.close), null, null, null);
	}

	public MessageDialog(String message) {
		this(null, message, null,
			FileUtils.getResString(R.string.close), null, null, null);
	}

	/**
	 * The listener may be null; choices are then ignored.
	 */
	public MessageDialog(String title, String message,
		String[] items, String positiveText, String negativeText, String neutralText,
		ChoiceListener callback) {
		this.title = title;
		this.message = message;
		this.items = items;
		this.positiveText = positiveText;
		this.negativeText = negativeText;
		this.neutralText = neutralText;
		this.listener = callback;
	}

	private final String title;
	private final String message;
	private final String positiveText;
	private final String negativeText;
	private final String neutralText;
	private final String[] items;
	private final ChoiceListener listener;

	/**
	 * Single place where results leave the dialog; this keeps the null-listener check in one spot.
	 */
	private void notifyResult(int which) {
		if (listener != null)
			listener.onChoose(which);
	}

	@Override
	public Dialog onCreateDialog(final BaseActivity activity, Bundle savedInstanceState) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
		if (title != null)
			builder.setTitle(title);
		if (message != null)
			builder.setMessage(message);
		if (items != null)
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					notifyResult(which);
				}
			});
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is a negative BUTTON_* constant here, so a listener can tell it apart from
				// a list index.
				notifyResult(which);
			}
		};
		if (positiveText != null)
			builder.setPositiveButton(positiveText, buttonListener);
		if (negativeText != null)
			builder.setNegativeButton(negativeText, buttonListener);
		if (neutralText != null)
			builder.setNeutralButton(neutralText, buttonListener);

		// Cancelling is reported as Integer.MIN_VALUE
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				notifyResult(Integer.MIN_VALUE);
			}
		});

		return builder.create();
	}

	public interface ChoiceListener {
		void onChoose(int result);
	}
}
