/*
 * Asks where to extract to (the current folder, a typed folder or test only) and whether to delete
 * the source files. Radio changes and folder edits all lead to updateUiState, which enables the
 * delete box, the folder field and the Extract button according to the current choice. On Extract
 * the dialog closes first, and then the listener receives the result of getApplyFolder and the
 * delete flag.
 */
package com.melvenia.ftpclientpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.melvenia.ftpclientlibrary.AppActivity;
import com.melvenia.ftpclientlibrary.DialogWrapper;
import com.melvenia.ftpclientlibrary.Utils;

public final class ExtractDialogWrapper extends DialogWrapper
{
	private Button applyButton;
	private CheckBox deleteSourceFilesCheckBox;
	private EditText folderEditText;
	private RadioButton currentFolderRadioButton, folderRadioButton, testOnlyRadioButton;

	private final String defaultFolder;
	private final OnApplyListener listener;

	public ExtractDialogWrapper(String defaultFolder, OnApplyListener listener)
	{
		this.defaultFolder = defaultFolder;
		this.listener = listener;
	}

	@SuppressLint("InflateParams")
	@NonNull
	@Override
	public Dialog onCreateDialog(AppActivity activity, Bundle savedInstanceState)
	{
		View layout = getActivity().getLayoutInflater().inflate(R.layout.extract, null);

		// radio buttons
		currentFolderRadioButton = layout.findViewById(R.id.current_folder_radio_button);
		CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Unchecked events are ignored; only the button that became checked triggers an
				// update.
				if (isChecked) updateUiState();
			}
		};
		currentFolderRadioButton.setOnCheckedChangeListener(checkedChangeListener);
		folderRadioButton = layout.findViewById(R.id.folder_radio_button);
		folderRadioButton.setOnCheckedChangeListener(checkedChangeListener);
		testOnlyRadioButton = layout.findViewById(R.id.test_radio_button);
		testOnlyRadioButton.setOnCheckedChangeListener(checkedChangeListener);
		
		// folder
		folderEditText = layout.findViewById(R.id.folder_edit_text);
		folderEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Set before the watcher is added, so the default text does not force the folder radio
		// button on.
		folderEditText.setText(defaultFolder);
		folderEditText.setSelection(folderEditText.length());
		folderEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable arg0) { }
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) { }
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
				updateUiState();
				// Typing in the folder field selects that destination; checking the radio button
				// fires its listener, which posts a further update.
				folderRadioButton.setChecked(true);
			}
		});

		// check boxes
		deleteSourceFilesCheckBox = layout.findViewById(R.id.delete_source_files_check_box);

		AlertDialog dialog = new AlertDialog(getActivity())
		{
			@Override
			public void onStart()
			{
				// initialize buttons
				applyButton = getButton(AlertDialog.BUTTON_POSITIVE);
				// Replacing the button's click handling moves the dismissal here, so the dialog
				// closes before the listener runs.
				applyButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dismiss();
						listener.onApply(getApplyFolder(), getDeleteSourceFiles());
					}
				});
				// First update once applyButton exists, since the posted runnable uses it.
				updateUiState();
			}
		};
		dialog.setTitle(R.string.extract);
		dialog.setView(layout);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getString(R.string.extract), Utils.NULL_CLICK_LISTENER);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, Utils.getString(R.string.cancel), Utils.NULL_CLICK_LISTENER);
		return dialog;
	}

	// methods

	public interface OnApplyListener
	{
		void onApply(@Nullable String folder, boolean deleteSourceFiles);
	}

	/*
	 * The destination folder. Either null (test only), "" (current folder) or the entered folder.
	 */
	private String getApplyFolder()
	{
		return currentFolderRadioButton.isChecked() ? "" : testOnlyRadioButton.isChecked() ? null : getFolder();
	}

	private boolean getDeleteSourceFiles()
	{
		// A disabled box counts as unchecked, so test only never deletes sources even if the box
		// was ticked earlier.
		return deleteSourceFilesCheckBox.isEnabled() && deleteSourceFilesCheckBox.isChecked();
	}

	private String getFolder()
	{
		return folderEditText.getText().toString();
	}

	private void updateUiState()
	{
		// posted so that it runs after the current event has been handled
		(new Handler()).post(new Runnable()
		{
			@Override
			public void run()
			{
				deleteSourceFilesCheckBox.setEnabled(!testOnlyRadioButton.isChecked());
				folderEditText.setEnabled(folderRadioButton.isChecked());
				// The current folder and test only need no name, while a typed folder enables
				// Extract only when Utils.isValidFilename accepts it.
				applyButton.setEnabled(currentFolderRadioButton.isChecked() || testOnlyRadioButton.isChecked() || Utils.isValidFilename(getFolder()));
			}
		});
	}
}
