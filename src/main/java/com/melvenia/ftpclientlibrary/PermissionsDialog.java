/*
 * Shows a permissions dialog for one or more remote entries, seeds twelve mode check boxes from
 * the entries' modes, and reports the chosen mode through ApplyListener. The check boxes and the
 * octal text field stay in sync in both directions. Check box changes rewrite the text. A valid
 * three- or four-digit octal string rewrites the check boxes while their listeners are detached,
 * which avoids a feedback loop. The apply button stays disabled until the chosen bits differ from
 * the loaded mode, unless the modes were mixed or unknown or recursion is on. Recursion options
 * appear only when a real folder is among the entries.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

final class PermissionsDialog extends BaseDialogFragment
{
	interface ApplyListener
	{
		/**
		 * permissions carries the twelve bits built by getPermissionBits, including setuid, setgid
		 * and sticky.
		 */
		void onApply(int permissions, boolean applyRecursively, int foldersAndFiles);
	}
	
	private final FtpEntry[] files;
	private final ApplyListener listener;
	
	private CheckBox ownerReadCheckBox;
	private CheckBox ownerWriteCheckBox;
	private CheckBox ownerExecuteCheckBox;
	private CheckBox groupReadCheckBox;
	private CheckBox groupWriteCheckBox;
	private CheckBox groupExecuteCheckBox;
	private CheckBox worldReadCheckBox;
	private CheckBox worldWriteCheckBox;
	private CheckBox worldExecuteCheckBox;
	private CheckBox setUidCheckBox;
	private CheckBox setGidCheckBox;
	private CheckBox stickyCheckBox;
	private EditText octalEditText;
	
	private CheckBox applyRecursivelyCheckBox;
	private RadioButton applyToFoldersAndFilesRadio;
	private RadioButton applyToFoldersRadio;
	private RadioButton applyToFilesRadio;
	
	private CompoundButton.OnCheckedChangeListener checkedListener;
	
	/**
	 * Three states: -1 means no entry has been read yet, null means at least one entry has unknown
	 * permissions, and any other value is the OR of all entries' modes.
	 */
	private Integer permissions = -1;
	/**
	 * Set when entries differ; the check boxes then show the union of their bits and the apply
	 * button stays enabled.
	 */
	private boolean mixedPermissions;
	/**
	 * True only if some entry is a directory that is not a link; it controls whether the recursion
	 * controls are visible.
	 */
	private boolean hasFolders;
	
	PermissionsDialog(FtpEntry[] files, ApplyListener listener)
	{
		this.files = files;
		this.listener = listener;
	}
	
	/**
	 * Bits 0400 to 0001 are owner, group and world read/write/execute; 04000, 02000 and 01000 are
	 * setuid, setgid and sticky. With listeners attached, each box that changes fires its
	 * listener.
	 */
	private void setPermissionBits(int permissions)
	{
		ownerReadCheckBox.setChecked((permissions & 0400) != 0);
		ownerWriteCheckBox.setChecked((permissions & 0200) != 0);
		ownerExecuteCheckBox.setChecked((permissions & 0100) != 0);
		groupReadCheckBox.setChecked((permissions & 0040) != 0);
		groupWriteCheckBox.setChecked((permissions & 0020) != 0);
		groupExecuteCheckBox.setChecked((permissions & 0010) != 0);
		worldReadCheckBox.setChecked((permissions & 0004) != 0);
		worldWriteCheckBox.setChecked((permissions & 0002) != 0);
		worldExecuteCheckBox.setChecked((permissions & 0001) != 0);
		setUidCheckBox.setChecked((permissions & 04000) != 0);
		setGidCheckBox.setChecked((permissions & 02000) != 0);
		stickyCheckBox.setChecked((permissions & 01000) != 0);
	}
	
	/**
	 * Passing null detaches all twelve listeners; this is used while the text field drives the
	 * boxes.
	 */
	private void setCheckListeners(CompoundButton.OnCheckedChangeListener listener)
	{
		ownerReadCheckBox.setOnCheckedChangeListener(listener);
		ownerWriteCheckBox.setOnCheckedChangeListener(listener);
		ownerExecuteCheckBox.setOnCheckedChangeListener(listener);
		groupReadCheckBox.setOnCheckedChangeListener(listener);
		groupWriteCheckBox.setOnCheckedChangeListener(listener);
		groupExecuteCheckBox.setOnCheckedChangeListener(listener);
		worldReadCheckBox.setOnCheckedChangeListener(listener);
		worldWriteCheckBox.setOnCheckedChangeListener(listener);
		worldExecuteCheckBox.setOnCheckedChangeListener(listener);
		setUidCheckBox.setOnCheckedChangeListener(listener);
		setGidCheckBox.setOnCheckedChangeListener(listener);
		stickyCheckBox.setOnCheckedChangeListener(listener);
	}
	
	/**
	 * Accepts only three or four characters, each from 0 to 7, such as "755" or "4755". Input like
	 * "75", "0758" or an empty field leaves the boxes as they are.
	 */
	private boolean isValidOctal(String octalString)
	{
		if (octalString.length() < 3 || octalString.length() > 4)
		{
			return false;
		}
		
		for (int i = 0; i < octalString.length(); i++)
		{
			if (octalString.charAt(i) < (int) '0' || octalString.charAt(i) > (int) '7')
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Sums the mask of each checked box; each mask is a distinct bit, so the sum equals a bitwise
	 * OR. Example: owner rwx plus group and world read give 0400+0200+0100+0040+0004 = 0744.
	 */
	private int getPermissionBits()
	{
		Integer permissionBits = 0;
		
		if (ownerReadCheckBox.isChecked())
		{
			permissionBits += 0400;
		}
		
		if (ownerWriteCheckBox.isChecked())
		{
			permissionBits += 0200;
		}
		
		if (ownerExecuteCheckBox.isChecked())
		{
			permissionBits += 0100;
		}
		
		if (groupReadCheckBox.isChecked())
		{
			permissionBits += 0040;
		}
		
		if (groupWriteCheckBox.isChecked())
		{
			permissionBits += 0020;
		}
		
		if (groupExecuteCheckBox.isChecked())
		{
			permissionBits += 0010;
		}
		
		if (worldReadCheckBox.isChecked())
		{
			permissionBits += 0004;
		}
		
		if (worldWriteCheckBox.isChecked())
		{
			permissionBits += 0002;
		}
		
		if (worldExecuteCheckBox.isChecked())
		{
			permissionBits += 0001;
		}
		
		if (setUidCheckBox.isChecked())
		{
			permissionBits += 04000;
		}
		
		if (setGidCheckBox.isChecked())
		{
			permissionBits += 02000;
		}
		
		if (stickyCheckBox.isChecked())
		{
			permissionBits += 01000;
		}
		
		return permissionBits;
	}
	
	/**
	 * Apply is enabled for mixed or unknown modes, with recursion on, or when the bits differ from
	 * the loaded mode. The null test comes before the comparison, so unboxing never sees null. If
	 * no entry was read, permissions stays -1, never equals the bits, and the button is enabled.
	 */
	private void updateOkButton()
	{
		((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
				mixedPermissions || applyRecursivelyCheckBox.isChecked() || permissions == null || getPermissionBits() != permissions);
	}
	
	private void updateOctalText()
	{
		// Integer.toOctalString(0755) gives "755" and 04755 gives "4755"; both pass isValidOctal,
		// so text written here parses back to the same bits.
		String permissionOctalString = FileUtils.padLeft(Integer.toOctalString(getPermissionBits()), '0', 3);
		//avoid trigger textChanged if not needed, this might cause an infinite loop
		if (!permissionOctalString.equals(octalEditText.getText().toString()))
		{
			octalEditText.setText(permissionOctalString);
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(BaseActivity activity, Bundle savedInstanceState)
	{
		View dialogView = activity.getLayoutInflater().inflate(R.layout.permissions, null);
		
		TextView fileTextView = dialogView.findViewById(R.id.file_text_view);
		fileTextView.setText(files.length == 1 ? files[0].getName() : FileUtils.getResString(R.string.multiple_files));
		
		ownerReadCheckBox = dialogView.findViewById(R.id.owner_r_check_box);
		ownerWriteCheckBox = dialogView.findViewById(R.id.owner_w_check_box);
		ownerExecuteCheckBox = dialogView.findViewById(R.id.owner_x_check_box);
		groupReadCheckBox = dialogView.findViewById(R.id.group_r_check_box);
		groupWriteCheckBox = dialogView.findViewById(R.id.group_w_check_box);
		groupExecuteCheckBox = dialogView.findViewById(R.id.group_x_check_box);
		worldReadCheckBox = dialogView.findViewById(R.id.world_r_check_box);
		worldWriteCheckBox = dialogView.findViewById(R.id.world_w_check_box);
		worldExecuteCheckBox = dialogView.findViewById(R.id.world_x_check_box);
		setUidCheckBox = dialogView.findViewById(R.id.set_uid_check_box);
		setGidCheckBox = dialogView.findViewById(R.id.set_gid_check_box);
		stickyCheckBox = dialogView.findViewById(R.id.sticky_check_box);
		octalEditText = dialogView.findViewById(R.id.octalEditText);
		
		// Skipped when the dialog is being restored, which leaves permissions, mixedPermissions
		// and hasFolders at their current field values.
		if (savedInstanceState == null)
		{
			for (FtpEntry file : files)
			{
				// Links to folders are not counted as folders, so a selection of only links hides
				// the recursion controls.
				if (file.isDirectory() && !file.isLink())
					hasFolders = true;
					
				// Walks the entries once and takes the first known mode. A differing mode is ORed
				// in, so 0644 and 0755 merge to 0755 with mixedPermissions set. One unknown mode
				// makes the result null for the rest of the loop.
				if (permissions == null)
				{
					//we already know that the selection has unknown permissions
					continue;
				}
				else if (permissions == -1)
				{
					//first file
					permissions = file.getPermissions();
				}
				else if (file.getPermissions() == null)
				{
					//we now know that at least one file has unknown permissions
					permissions = null;
					// The loop goes on so a folder listed later still sets hasFolders.
					continue;
				}
				else if (!file.getPermissions().equals(permissions))
				{
					//merge permissions
					permissions |= file.getPermissions();
					
					//we now know that the files have mixed permissions
					mixedPermissions = true;
				}
			}
			
			// A value of -1 here means no entry was seen; both that and null leave the boxes
			// unchecked and show the no-data text.
			if (permissions != null && permissions != -1)
			{
				setPermissionBits(permissions);
			}
			else
			{
				dialogView.findViewById(R.id.no_data_text_view).setVisibility(View.VISIBLE);
			}
		}
		
		// Registered only after the initial bits are set, so loading them does not run
		// updateOkButton before the AlertDialog below exists.
		checkedListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				updateOkButton();
				updateOctalText();
			}
		};
		setCheckListeners(checkedListener);
		
		// A merged mode of 0 is a valid mode (000), so only unknown permissions show the no-data
		// text.
		if (permissions == null)
		{
			View noDataTextView = dialogView.findViewById(R.id.no_data_text_view);
			noDataTextView.setVisibility(View.VISIBLE);
		}
		
		applyRecursivelyCheckBox = dialogView.findViewById(R.id.apply_recursively_check_box);
		// The radio fields used here are assigned a few lines below, before the dialog is shown.
		// Toggling also re-checks the apply button, because recursion alone enables it.
		applyRecursivelyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				applyToFoldersAndFilesRadio.setEnabled(isChecked);
				applyToFoldersRadio.setEnabled(isChecked);
				applyToFilesRadio.setEnabled(isChecked);
				updateOkButton();
			}
		});
		applyRecursivelyCheckBox.setVisibility(hasFolders ? View.VISIBLE : View.GONE);
		
		applyToFoldersAndFilesRadio = dialogView.findViewById(R.id.apply_to_folders_and_files_radio_button);
		applyToFoldersAndFilesRadio.setVisibility(hasFolders ? View.VISIBLE : View.GONE);
		
		applyToFilesRadio = dialogView.findViewById(R.id.apply_to_files_radio_button);
		applyToFilesRadio.setVisibility(hasFolders ? View.VISIBLE : View.GONE);
		
		applyToFoldersRadio = dialogView.findViewById(R.id.apply_to_folders_radio_button);
		applyToFoldersRadio.setVisibility(hasFolders ? View.VISIBLE : View.GONE);
		
		// Fills the octal field from the initial box state; the text watcher is not attached yet,
		// so this does not feed back into the boxes.
		updateOctalText();
		
		AlertDialog dialog = new AlertDialog(activity)
		{
			@Override
			public void onStart()
			{
				// AlertDialog buttons exist only once the dialog has been created, so the first
				// enable check runs here rather than in onCreateDialog.
				updateOkButton();
				
				octalEditText.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						String octalString = octalEditText.getText().toString();
						
						if (isValidOctal(octalString))
						{
							// For example, "0755" parses to 493, the same bits as 0755.
							int permissions = Integer.parseInt(octalString, 8);
							//detach the listeners so updating the check boxes does not rewrite the text
							setCheckListeners(null);
							setPermissionBits(permissions);
							updateOkButton();
							setCheckListeners(checkedListener);
						}
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}
					
					@Override
					public void afterTextChanged(Editable s)
					{
					}
				});
			}
		};
		dialog.setTitle(R.string.permissions);
		dialog.setView(dialogView);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, FileUtils.getResString(R.string.apply), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Reads the boxes at click time, so a partly typed, invalid octal string is
				// ignored and the last valid box state is applied.
				int permissionBits = getPermissionBits();
				//3: folders and files, 1: folders only, 2: files only
				listener.onApply(
						permissionBits,
						applyRecursivelyCheckBox.isChecked(),
						applyToFoldersAndFilesRadio.isChecked() ? 3 :
								applyToFoldersRadio.isChecked() ? 1 : 2);
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, FileUtils.getResString(R.string.cancel), IntentKeys.noopClickListener);
		return dialog;
	}
	
}
