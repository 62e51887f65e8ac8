/*
 * Asks how to handle a transfer target that already exists and reports the decision to the
 * listener as an ExistsChoice. With source and target details it shows a detailed layout
 * describing both entries; otherwise it shows a plain message with the file name. Continue maps
 * the checked radio button and the apply-to-all box to a choice, while Cancel and cancelling the
 * dialog both report CANCEL.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

public final class FileExistsDialog extends BaseDialogFragment {
	private final String fileName;
	private final FtpEntry sourceInfo;
	private final FtpEntry targetInfo;
	private final Boolean resumeAllowed;
	private final Listener listener;

	public interface Listener {
		void onChoice(ExistsChoice choice);
	}

	/**
	 * Leaves the details null, which selects the plain layout in onCreateDialog.
	 */
	public FileExistsDialog(String fileName, Listener listener) {
		this.fileName=fileName;
		this.sourceInfo=null;
		this.targetInfo=null;
		this.resumeAllowed=null;
		this.listener=listener;
	}

	FileExistsDialog(String fileName, FtpEntry sourceInfo, FtpEntry targetInfo, boolean resumeAllowed, Listener listener) {
		this.fileName=fileName;
		this.sourceInfo=sourceInfo;
		this.targetInfo=targetInfo;
		this.resumeAllowed=resumeAllowed;
		this.listener=listener;
	}

	/**
	 * Dismisses before notifying, so the listener acts with the dialog already gone.
	 */
	private void finish(ExistsChoice choice) {
		getDialog().dismiss();
		listener.onChoice(choice);
	}

	@Override
	public Dialog onCreateDialog(final BaseActivity activity, Bundle savedInstanceState) {
		// The detailed layout needs all three details; if any one is missing, the plain message
		// layout is used.
		boolean useDetailedLayout = (sourceInfo!=null && targetInfo!=null && resumeAllowed!=null);

		View view = activity.getLayoutInflater().inflate(useDetailedLayout ? R.layout.file_exists : R.layout.file_exists_no_info, null);
		final RadioButton replaceRadio=(RadioButton) view.findViewById(R.id.replace_radio_button);

		final RadioButton replaceIfOlderRadio=(RadioButton) view.findViewById(R.id.replace_if_older_radio_button);
		final RadioButton resumeRadio=(RadioButton) view.findViewById(R.id.resume_radio_button);
		final CheckBox applyAllBox=(CheckBox) view.findViewById(R.id.check_box);

		if (useDetailedLayout) {
			((TextView) view.findViewById(R.id.file)).setSingleLine(ClientApplication.getInstance().getSettings().isTruncateLongPaths());
			((TextView) view.findViewById(R.id.file)).setText(fileName);
			((TextView) view.findViewById(R.id.source_info)).setText(FileUtils.describeFileInfo(sourceInfo));
			((TextView) view.findViewById(R.id.target_info)).setText(FileUtils.describeFileInfo(targetInfo));

			// Resume is only offered when the caller allowed it.
			if (!resumeAllowed) {
				resumeRadio.setVisibility(View.GONE);
			}
		} else {
			((TextView) view.findViewById(R.id.text_view)).setText(FileUtils.getString2(R.string.file_exists_message_s, new Object[]{fileName}));
		}

		// Overriding cancel routes the back key and other cancels through finish, so the listener
		// still hears CANCEL.
		AlertDialog dlg = new AlertDialog(activity) {
			@Override
			public void cancel() {
				finish(ExistsChoice.CANCEL);
			}
		};

		dlg.setView(view);
		dlg.setTitle(R.string.file_exists);
		dlg.setButton(DialogInterface.BUTTON_POSITIVE, FileUtils.getResString(R.string.continue_), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean applyToAll=applyAllBox.isChecked();

				// Buttons are checked in the order replace-if-older, replace, resume, else skip;
				// the null checks cover layouts without those buttons. Replace checked with the
				// box ticked gives REPLACE_ALL.
				ExistsChoice choice=(replaceIfOlderRadio!=null && replaceIfOlderRadio.isChecked())
										? (applyToAll ? ExistsChoice.REPLACE_IF_OLDER_ALL : ExistsChoice.REPLACE_IF_OLDER)
										: (replaceRadio.isChecked())
											? (applyToAll ? ExistsChoice.REPLACE_ALL : ExistsChoice.REPLACE)
											: (resumeRadio!=null && resumeRadio.isChecked())
												? (applyToAll ? ExistsChoice.RESUME_ALL : ExistsChoice.RESUME)
												: (applyToAll ? ExistsChoice.SKIP_ALL : ExistsChoice.SKIP);
				finish(choice);
			}
		});

		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, FileUtils.getResString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish(ExistsChoice.CANCEL);
			}
		});

		return dlg;
	}

	/**
	 * Each per-item choice has an _ALL twin, picked when the apply-to-all box is ticked; CANCEL
	 * has none.
	 */
	public enum ExistsChoice {
		REPLACE_IF_OLDER,
		REPLACE_IF_OLDER_ALL,
		REPLACE,
		REPLACE_ALL,
		RESUME,
		RESUME_ALL,
		SKIP,
		SKIP_ALL,
		CANCEL
	}
}
