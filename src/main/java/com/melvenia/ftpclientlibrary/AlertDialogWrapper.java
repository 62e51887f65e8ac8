package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

/**
 * Builds an alert dialog from plain fields; any title, message or button left null is not added.
 */
public final class AlertDialogWrapper extends DialogWrapper {

	private String title;	// optional
	private final String message;
	private String[] items;	// used if set

	private String positiveButton;
	private String negativeButton;	// optional
	private String neutralButton;	// optional

	private OnResultListener listener;	// optional

	/**
	 * Chosen as the cancel code because it can never be a valid item index and cannot collide with
	 * the button codes passed in by the dialog framework.
	 */
	public static final int RESULT_CANCEL = Integer.MIN_VALUE;	// smallest possible integer


	/**
	 * Creates a new alert: message, close button
	 */
	public AlertDialogWrapper(final int message) {
		this.message = Utils.getString(message);

		this.positiveButton = Utils.getString(R.string.close);
	}

	public AlertDialogWrapper(final String message) {
		this.message = message;

		this.positiveButton = Utils.getString(R.string.close);
	}


	/**
	 * Creates a new alert: title, message, close button
	 */
	public AlertDialogWrapper(final int title, final int message) {
		this.title = Utils.getString(title);
		this.message = Utils.getString(message);

		this.positiveButton = Utils.getString(R.string.close);
	}

	/**
	 * Creates a new alert: title, message, close button
	 */
	public AlertDialogWrapper(final int title, final String message) {
		this.title = Utils.getString(title);
		this.message = message;

		this.positiveButton = Utils.getString(R.string.close);
	}

	/**
	 * Creates a new alert
	 *
	 * @param title           = title, null if no title
	 * @param message         = message, null if no message
	 * @param items           = optional list of items
	 * @param positiveButton  = text or null if no such button
	 * @param negativeButton  = text or null if no such button
	 * @param neutralButton   = text or null if no such button
	 * @param listener        = optional
	 */
	public AlertDialogWrapper(final String title, final String message, final String[] items, final String positiveButton, final String negativeButton, final String neutralButton, final OnResultListener listener) {
		this.title = title;
		this.message = message;

		this.items = items;

		this.positiveButton = positiveButton;
		this.negativeButton = negativeButton;
		this.neutralButton = neutralButton;

		this.listener = listener;
	}


	@Override
	public Dialog onCreateDialog(final AppActivity appActivity, final Bundle savedInstanceState) {

		final AlertDialog.Builder alert = new AlertDialog.Builder(appActivity);

		if(title != null)
			alert.setTitle(title);
		if(message != null)
			alert.setMessage(message);

		if(items != null) {
			alert.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Items are dismissed by hand here, while button presses rely on the dialog
					// closing itself.
					dialog.dismiss();

					// the result is the index of the chosen item
					notifyResult(which);
				}
			});
		}

		// One listener serves all three buttons; the framework passes which button was pressed, so
		// the listener receives that constant unchanged.
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				notifyResult(which);
			}
		};

		if(positiveButton != null)
			alert.setPositiveButton(positiveButton, listener);

		if(negativeButton != null)
			alert.setNegativeButton(negativeButton, listener);

		if(neutralButton != null)
			alert.setNeutralButton(neutralButton, listener);

		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				// Back press or an outside touch ends here, so listeners see RESULT_CANCEL instead
				// of no call at all.
				notifyResult(RESULT_CANCEL);
			}
		});

		return alert.create();
	}


	/**
	 * Every result path goes through here, so a missing listener simply drops the result.
	 */
	private void notifyResult(final int which) {

		if(listener != null)
			listener.onResult(which);
	}


	public interface OnResultListener {	// implement to get result


		/**
		 * Called when the user makes a selection.
		 *
		 * @param which = positive, negative or neutral button, or item index, or {@link AlertDialogWrapper#RESULT_CANCEL}
		 */
		public void onResult(final int which);
	}
}
