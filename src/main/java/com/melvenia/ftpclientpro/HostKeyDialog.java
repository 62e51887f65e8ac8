package com.melvenia.ftpclientpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melvenia.ftpclientlibrary.BaseActivity;
import com.melvenia.ftpclientlibrary.BaseDialogFragment;

final class HostKeyDialog extends BaseDialogFragment {

	/**
	 * Receives the user's answer; it is the dialog's only output.
	 */
	interface DecisionListener {
		void onDecision(boolean accepted);
	}

	/**
	 * True when a different key was saved before; it turns on the changed-key warning text.
	 */
	private final boolean keyChanged;
	private final String md5Fingerprint;
	private final String sha1Fingerprint;
	private final String sha256Fingerprint;
	private final DecisionListener listener;

	HostKeyDialog(boolean keyChanged, String md5Fingerprint, String sha1Fingerprint, String sha256Fingerprint,
			DecisionListener listener) {
		this.keyChanged = keyChanged;
		this.md5Fingerprint = md5Fingerprint;
		this.sha1Fingerprint = sha1Fingerprint;
		this.sha256Fingerprint = sha256Fingerprint;
		this.listener = listener;
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(BaseActivity activity, Bundle savedInstanceState) {

		LayoutInflater inflater = getBaseActivity().getLayoutInflater();

		// Inflated without a parent because the AlertDialog hosts the view; the lint warning for
		// that is suppressed above.
		View view = inflater.inflate(R.layout.unknown_host_key, null);

		// For a first-time key the warning text view is hidden entirely rather than left empty.
		if (keyChanged)
			((TextView) view.findViewById(R.id.overview_text_view)).setText(R.string.host_key_changed);
		else
			view.findViewById(R.id.overview_text_view).setVisibility(View.GONE);

		((TextView) view.findViewById(R.id.md5_fingerprint_text_view)).setText(md5Fingerprint);
		((TextView) view.findViewById(R.id.sha1_fingerprint_text_view)).setText(sha1Fingerprint);
		((TextView) view.findViewById(R.id.sha256_fingerprint_text_view)).setText(sha256Fingerprint);

		AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());

		return builder.setTitle(R.string.unknown_host_key)
				.setView(view)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onDecision(false);
					}
				})
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onDecision(true);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onDecision(false);
					}
				}).create();
	}
}
