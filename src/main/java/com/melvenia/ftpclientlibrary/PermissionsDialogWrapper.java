/*
 * Shows a dialog for editing the Unix-style permission bits of one or more directory items and
 * reports the chosen mode through OnApplyListener. onCreateDialog builds the view, folds the
 * items' permissions into one value, ticks the twelve bit check boxes from it and, when any item
 * is a non-link directory, shows the recursive-apply options. The fields permissions, multiple and
 * dirFound are set while the dialog is built. They later drive updateApplyButtonState, which the
 * check-box listeners and the dialog's onStart call to keep Apply disabled until something would
 * change. On Apply, getNewPermissions rebuilds the mode from the boxes and the radio buttons pick
 * which kinds of entries receive it.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

public final class PermissionsDialogWrapper extends DialogWrapper
{
    /**
     * Receives the mode as a sum of the bit values used in getNewPermissions, whether the
     * recursive box was ticked, and applyTo as a combination of MASK_FOLDERS and MASK_FILES.
     */
    public interface OnApplyListener
    {
        void onApply(int permissions, boolean applyRecursively, int applyTo);
    }

    private final DirectoryItem[] items;
    private final OnApplyListener listener;
    /**
     * -1 means no item has been read yet; null means at least one item reported no permissions;
     * any other value is the first item's mode OR-ed with every differing one.
     */
    private Integer permissions = -1;
    /**
     * True when at least one item is a directory that is not a link; only then are the recursive
     * options visible.
     */
    private boolean dirFound;
    /**
     * True when the items' modes differ, in which case the boxes show their union rather than any
     * one item's mode, so Apply stays enabled even if nothing is touched.
     */
    private boolean multiple;

    private CheckBox applyRecursivelyCheckBox;
    private CheckBox ownerRCheckBox;
    private CheckBox ownerWCheckBox;
    private CheckBox ownerXCheckBox;
    private CheckBox groupRCheckBox;
    private CheckBox groupWCheckBox;
    private CheckBox groupXCheckBox;
    private CheckBox worldRCheckBox;
    private CheckBox worldWCheckBox;
    private CheckBox worldXCheckBox;
    private CheckBox setUidCheckBox;
    private CheckBox setGidCheckBox;
    private CheckBox stickyCheckBox;

    /**
     * Bit flags for the applyTo argument; both together, value 3, mean folders and files.
     */
    public static final int MASK_FOLDERS = 0b00000000000000000000000000000001;
    public static final int MASK_FILES   = 0b00000000000000000000000000000010;
    
    private RadioButton applyToFoldersAndFilesRadioButton;
    private RadioButton applyToFilesRadioButton;
    private RadioButton applyToFoldersRadioButton;

    public PermissionsDialogWrapper(DirectoryItem[] items, OnApplyListener listener)
    {
        this.items = items;
        this.listener = listener;
    }

    @SuppressLint("InflateParams")
    @Override
    @NonNull
    public Dialog onCreateDialog(final AppActivity activity, Bundle savedInstanceState)
    {
        View layout = activity.getLayoutInflater().inflate(R.layout.permissions, null);

        // file text view
        TextView fileTextView = (TextView) layout.findViewById(R.id.file_text_view);
        // Exactly one item shows its name; any other count, zero included, shows the shared
        // multiple-files label.
        fileTextView.setText(items.length == 1 ? items[0].getName() : Utils.getString(R.string.multiple_files));

        // permissions check boxes
        ownerRCheckBox = (CheckBox) layout.findViewById(R.id.owner_r_check_box);
        ownerWCheckBox = (CheckBox) layout.findViewById(R.id.owner_w_check_box);
        ownerXCheckBox = (CheckBox) layout.findViewById(R.id.owner_x_check_box);
        groupRCheckBox = (CheckBox) layout.findViewById(R.id.group_r_check_box);
        groupWCheckBox = (CheckBox) layout.findViewById(R.id.group_w_check_box);
        groupXCheckBox = (CheckBox) layout.findViewById(R.id.group_x_check_box);
        worldRCheckBox = (CheckBox) layout.findViewById(R.id.world_r_check_box);
        worldWCheckBox = (CheckBox) layout.findViewById(R.id.world_w_check_box);
        worldXCheckBox = (CheckBox) layout.findViewById(R.id.world_x_check_box);
        setUidCheckBox = (CheckBox) layout.findViewById(R.id.set_uid_check_box);
        setGidCheckBox = (CheckBox) layout.findViewById(R.id.set_gid_check_box);
        stickyCheckBox = (CheckBox) layout.findViewById(R.id.sticky_check_box);

        // read permissions
        if (savedInstanceState == null)
        {
            // Runs only on first creation. After a restore the check boxes keep their own state,
            // but permissions and multiple go back to their initial values.
            for (DirectoryItem item : items)
            {
                if (item.isDirectory() && !item.isLink())
                {
                    dirFound = true;
                }

                // Once an item with unknown permissions is met the result stays null, but the loop
                // keeps going so dirFound still sees every item.
                if (permissions == null)
                {
                    continue;
                }
                else if (permissions == -1)
                {
                    // The first item only seeds the value; if its permissions are null, the null
                    // path is taken for the remaining items.
                    permissions = item.getPermissions();
                    continue;
                }

                if (item.getPermissions() != null)
                {
                    if (!item.getPermissions().equals(permissions))
                    {
                        // Differing modes merge by OR, so a box is ticked if any item has that
                        // bit: 0x1A4 (rw-r--r--) and 0x1C0 (rwx------) give 0x1E4, rwxr--r--.
                        permissions = permissions | item.getPermissions();
                        multiple = true;
                    }
                }
                else
                {
                    permissions = null;
                    continue;
                }
            }

            // Since the first item always replaces -1, a value of -1 after the loop can only mean
            // the item array was empty.
            if (permissions == null || permissions == -1)
            {
                layout.findViewById(R.id.no_data_text_view).setVisibility(View.VISIBLE);
            }
            else
            {
                // The masks follow the Unix mode layout: owner rwx at 0x100, 0x80, 0x40, group at
                // 0x20, 0x10, 0x8, others at 0x4, 0x2, 0x1, and set-uid, set-gid and sticky above
                // them.
                ownerRCheckBox.setChecked((permissions & 0x100) != 0);
                ownerWCheckBox.setChecked((permissions & 0x80) != 0);
                ownerXCheckBox.setChecked((permissions & 0x40) != 0);
                groupRCheckBox.setChecked((permissions & 0x20) != 0);
                groupWCheckBox.setChecked((permissions & 0x10) != 0);
                groupXCheckBox.setChecked((permissions & 0x8) != 0);
                worldRCheckBox.setChecked((permissions & 0x4) != 0);
                worldWCheckBox.setChecked((permissions & 0x2) != 0);
                worldXCheckBox.setChecked((permissions & 0x1) != 0);
                setUidCheckBox.setChecked((permissions & 0x800) != 0);
                setGidCheckBox.setChecked((permissions & 0x400) != 0);
                stickyCheckBox.setChecked((permissions & 0x200) != 0);
            }
        }
        else
        {
            // Only dirFound is recomputed here, because it decides whether the recursive controls
            // are shown.
            for (DirectoryItem item : items)
            {
                if (item.isDirectory() && !item.isLink())
                {
                    dirFound = true;
                }
            }
        }

        // Listeners are attached only when the permissions are known. With no data, toggling a
        // box does not re-evaluate the Apply button.
        if (permissions == null)
        {
            layout.findViewById(R.id.no_data_text_view).setVisibility(View.VISIBLE);
        }
        else
        {
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    updateApplyButtonState();
                }
            };

            ownerRCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            ownerWCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            ownerXCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            groupRCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            groupWCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            groupXCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            worldRCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            worldWCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            worldXCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            setUidCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            setGidCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            stickyCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        }

        // apply recursively check box
        applyRecursivelyCheckBox = (CheckBox) layout.findViewById(R.id.apply_recursively_check_box);
        // The listener reads the radio-button fields only when the box is toggled, so it is enough
        // that they are assigned just below, before the dialog is returned.
        applyRecursivelyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                applyToFoldersAndFilesRadioButton.setEnabled(isChecked);
                applyToFoldersRadioButton.setEnabled(isChecked);
                applyToFilesRadioButton.setEnabled(isChecked);

                updateApplyButtonState();
            }
        });
        applyRecursivelyCheckBox.setVisibility(dirFound ? View.VISIBLE : View.GONE);

        applyToFoldersAndFilesRadioButton = (RadioButton) layout.findViewById(R.id.apply_to_folders_and_files_radio_button);
        // The radio buttons share the recursive box's visibility, so the apply-to choice appears
        // only when a real folder is among the items.
        applyToFoldersAndFilesRadioButton.setVisibility(dirFound ? View.VISIBLE : View.GONE);

        applyToFilesRadioButton = (RadioButton) layout.findViewById(R.id.apply_to_files_radio_button);
        applyToFilesRadioButton.setVisibility(dirFound ? View.VISIBLE : View.GONE);

        applyToFoldersRadioButton = (RadioButton) layout.findViewById(R.id.apply_to_folders_radio_button);
        applyToFoldersRadioButton.setVisibility(dirFound ? View.VISIBLE : View.GONE);

        // onStart is overridden so Apply gets its initial state once the dialog is showing;
        // AlertDialog.getButton returns null before the dialog has been created.
        AlertDialog dialog = new AlertDialog(activity)
        {
            public void onStart()
            {
                updateApplyButtonState();
            }
        };
        dialog.setTitle(R.string.permissions);
        dialog.setView(layout);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getString(R.string.apply), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                int newPermissions = getNewPermissions();
                // applyTo is 3 when folders-and-files is checked, 1 for folders only, and 2
                // otherwise, which also covers no radio button being checked.
                listener.onApply(newPermissions,
                                 applyRecursivelyCheckBox.isChecked(),
                                 applyToFoldersAndFilesRadioButton.isChecked() ? (MASK_FOLDERS | MASK_FILES)
                                                                               : applyToFoldersRadioButton.isChecked() ? MASK_FOLDERS
                                                                                                                       : MASK_FILES);
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, Utils.getString(R.string.cancel), Utils.NULL_CLICK_LISTENER);

        return dialog;
    }

    /**
     * Adds the bit of every ticked box; the bits are distinct, so the sum equals their OR. Ticking
     * rwxr-xr-x gives 0x100+0x80+0x40+0x20+0x8+0x4+0x1 = 0x1ED, octal 755.
     */
    private int getNewPermissions()
    {
        int newPermissions = 0;

        if (ownerRCheckBox.isChecked())
        {
            newPermissions += 0x100;
        }

        if (ownerWCheckBox.isChecked())
        {
            newPermissions += 0x80;
        }

        if (ownerXCheckBox.isChecked())
        {
            newPermissions += 0x40;
        }

        if (groupRCheckBox.isChecked())
        {
            newPermissions += 0x20;
        }

        if (groupWCheckBox.isChecked())
        {
            newPermissions += 0x10;
        }

        if (groupXCheckBox.isChecked())
        {
            newPermissions += 0x8;
        }

        if (worldRCheckBox.isChecked())
        {
            newPermissions += 0x4;
        }

        if (worldWCheckBox.isChecked())
        {
            newPermissions += 0x2;
        }

        if (worldXCheckBox.isChecked())
        {
            newPermissions += 0x1;
        }

        if (setUidCheckBox.isChecked())
        {
            newPermissions += 0x800;
        }

        if (setGidCheckBox.isChecked())
        {
            newPermissions += 0x400;
        }

        if (stickyCheckBox.isChecked())
        {
            newPermissions += 0x200;
        }

        return newPermissions;
    }

    /**
     * Apply is enabled when the modes differ, recursion is chosen, the modes are unknown, or the
     * boxes no longer match the loaded mode. After a restore, permissions is still -1, which no
     * box combination equals, so the last test keeps Apply enabled.
     */
    private void updateApplyButtonState()
    {
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(multiple || applyRecursivelyCheckBox.isChecked() || permissions == null || getNewPermissions() != permissions);
    }
}
