/*
 * Builds an alert dialog whose owner and group fields start with the value all given entries
 * share, or empty when they differ or any is missing. Its Apply button is enabled only for a
 * usable change. A shared text watcher and the recursive checkbox both call
 * updateApplyButtonState, which compares the current text with the prefilled owner and group
 * fields, so those fields must be set before the watchers run. Apply passes the text and the
 * checkbox state to the listener; Cancel does nothing.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks for a new owner and group for one or more remote entries and reports the entered values
 * through OwnershipListener. An entry's owner and group are null where the protocol has none.
 */
final class OwnershipDialogFragment extends BaseDialogFragment
{
	interface OwnershipListener
	{
		void onOwnershipChanged(String owner, String group, boolean recursive);
	}
	
	private final FtpEntry[] entries;
	private final OwnershipListener listener;
	
	/**
	 * Assigned only at the end of onCreateDialog. updateApplyButtonState reads its button, so that
	 * method must not run earlier.
	 */
	private AlertDialog dialog;
	/**
	 * owner and group hold the prefilled values. They are null until the loop sees an entry, and
	 * afterwards they are the baseline against which edits count as changes.
	 */
	private String owner;
	private String group;
	private EditText ownerEditText;
	private EditText groupEditText;
	private CheckBox applyRecursivelyCheckBox;
	
	OwnershipDialogFragment(FtpEntry[] entries, OwnershipListener listener)
	{
		this.entries = entries;
		this.listener = listener;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(BaseActivity activity, Bundle savedInstanceState)
	{
		View layout = activity.getLayoutInflater().inflate(R.layout.ownership, null);
		
		TextView fileTextView = (TextView) layout.findViewById(R.id.file_text_view);
		fileTextView.setText(entries.length == 1 ? entries[0].getName() : FileUtils.getResString(R.string.multiple_files));
		
		ownerEditText = (EditText) layout.findViewById(R.id.owner_edit_text);
		ownerEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		groupEditText = (EditText) layout.findViewById(R.id.group_edit_text);
		groupEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		applyRecursivelyCheckBox = (CheckBox) layout.findViewById(R.id.apply_recursively_check_box);
		
		boolean foundDirectory = false;
		boolean foundEmptyOwner = false;
		boolean foundEmptyGroup = false;
		
		// owner/group stay prefilled only if shared by all entries, otherwise they are left empty;
		// an entry's owner is its path field and its group its rights field, null when unknown
		for (FtpEntry entry : entries)
		{
			String entryOwner = entry.getPath() != null ? entry.getPath() : "";
			String entryGroup = entry.getRights() != null ? entry.getRights() : "";
			
			if (entry.isDirectory())
			{
				foundDirectory = true;
			}
			
			// Trace: owners a, a, b give a, then a, then empty. Once the owner is empty through a
			// mismatch it stays empty, since the last branch needs a non-empty owner.
			if (!foundEmptyOwner)
			{
				// An entry with an empty owner means the data is unknown, so the field stays
				// empty and later entries are skipped.
				if (entryOwner.equals(""))
				{
					owner = "";
					foundEmptyOwner = true;
				}
				else if (owner == null)
				{
					owner = entryOwner;
				}
				else if (!owner.equals("") && !entryOwner.equals(owner))
				{
					owner = "";
				}
			}
			
			if (!foundEmptyGroup)
			{
				if (entryGroup.equals(""))
				{
					group = "";
					foundEmptyGroup = true;
				}
				else if (group == null)
				{
					group = entryGroup;
				}
				else if (!group.equals("") && !entryGroup.equals(group))
				{
					group = "";
				}
			}
		}
		
		// Shows a note that some entries had no owner or group data.
		if (foundEmptyOwner || foundEmptyGroup)
		{
			layout.findViewById(R.id.no_data_text_view).setVisibility(View.VISIBLE);
		}
		
		TextWatcher textWatcher = new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				updateApplyButtonState();
			}
		};
		
		// The watcher is attached only after setText, so filling the field does not call
		// updateApplyButtonState while dialog is still null.
		ownerEditText.setText(owner);
		ownerEditText.setSelection(ownerEditText.length());
		ownerEditText.addTextChangedListener(textWatcher);
		
		groupEditText.setText(group);
		groupEditText.setSelection(groupEditText.length());
		groupEditText.addTextChangedListener(textWatcher);
		
		// Recursion is offered only when at least one entry is a directory.
		applyRecursivelyCheckBox.setEnabled(foundDirectory);
		applyRecursivelyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				updateApplyButtonState();
			}
		});
		
		dialog = new AlertDialog(activity)
		{
			@Override
			public void onStart()
			{
				super.onStart();
				// The first button state is set here, since the positive button exists only once
				// the dialog has been created.
				updateApplyButtonState();
			}
		};
		
		dialog.setTitle(R.string.ownership);
		dialog.setView(layout);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, FileUtils.getResString(R.string.apply), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				String owner = ownerEditText.getText().toString();
				String group = groupEditText.getText().toString();
				// A group left as prefilled is reported as empty, while the owner is always passed
				// on as typed.
				if (group.equals(OwnershipDialogFragment.this.group))
				{
					group = "";
				}
				
				listener.onOwnershipChanged(owner, group, applyRecursivelyCheckBox.isChecked());
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, FileUtils.getResString(R.string.cancel), IntentKeys.noopClickListener);
		
		return dialog;
	}
	
	private void updateApplyButtonState()
	{
		String owner = ownerEditText.getText().toString();
		String group = groupEditText.getText().toString();
		
		// Apply is enabled when the owner is non-empty, neither field has a space, and either
		// recursion is checked or a field differs from its prefilled value. For example, an
		// unchanged owner and group with recursion unchecked keeps Apply disabled.
		boolean stateOn = !owner.equals("") && !owner.contains(" ") && !group.contains(" ")
				&& (applyRecursivelyCheckBox.isChecked() || !owner.equals(this.owner) || !group.equals(this.group));
		
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(stateOn);
	}
}
