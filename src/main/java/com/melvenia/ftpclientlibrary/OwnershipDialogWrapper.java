/*
 * Dialog for changing the owner and group of one or more directory items. onCreateDialog builds
 * the views, prefills both fields with the values all items share, and wires the text and checkbox
 * listeners to updateApplyButtonState, which gates the Apply button. Apply hands the entered
 * values and the recursive flag to OnApplyListener. The owner and group fields keep the prefilled
 * values that later edits are compared against.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public final class OwnershipDialogWrapper extends DialogWrapper {

    public interface OnApplyListener {

        void onApply(String owner, String group, boolean applyRecursively);
    }

    // -----

    @NonNull private final DirectoryItem[] items;
    @NonNull private final OnApplyListener listener;

    /**
     * Assigned at the end of onCreateDialog; updateApplyButtonState reads its positive button, so
     * it must not run before then.
     */
    private AlertDialog dialog;
    /**
     * Prefilled owner: the common value, or empty when items differ or any item lacks one; it
     * stays null only until the first item is seen.
     */
    private String owner;
    private String group;
    private EditText ownerEditText;
    private EditText groupEditText;
    private CheckBox applyRecursivelyCheckBox;

    // -----

    public OwnershipDialogWrapper(@NonNull DirectoryItem[] items, @NonNull OnApplyListener listener) {

        super();

        this.items = items;
        this.listener = listener;
    }

    // -----

    @SuppressLint("InflateParams")
    @Override public Dialog onCreateDialog(AppActivity activity, Bundle savedInstanceState) {

        View layout = activity.getLayoutInflater().inflate(R.layout.ownership, null);

        TextView fileTextView = (TextView) layout.findViewById(R.id.file_text_view);
        fileTextView.setText(
                items.length == 1 ?

                items[0].getName() : Utils.getString(R.string.multiple_files)
        );

        ownerEditText = (EditText) layout.findViewById(R.id.owner_edit_text);
        ownerEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        groupEditText = (EditText) layout.findViewById(R.id.group_edit_text);
        groupEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        applyRecursivelyCheckBox = (CheckBox) layout.findViewById(R.id.apply_recursively_check_box);

        boolean foundDirectory = false;
        boolean foundEmptyOwner = false;
        boolean foundEmptyGroup = false;

        // owner/group stay prefilled only if shared by all items, otherwise they are left empty
        for (DirectoryItem item : items) {

            if (item.isDirectory()) {

                foundDirectory = true;
            }

            // Owner merge, e.g. "root", "root" gives "root"; "root", "ftp" gives "", which stays
            // "" for later items because the comparison only runs on a non-empty value. An item
            // with an empty owner sets "" and ends checking for the rest.
            if (!foundEmptyOwner) {

                if (item.getOwner().equals("")) {

                    owner = "";
                    foundEmptyOwner = true;

                } else if (owner == null) {

                    owner = item.getOwner();

                } else if (!owner.equals("")) {

                    if (!item.getOwner().equals(owner)) {

                        owner = "";
                    }
                }
            }

            if (!foundEmptyGroup) {

                if (item.getGroup().equals("")) {

                    group = "";
                    foundEmptyGroup = true;

                } else if (group == null) {

                    group = item.getGroup();

                } else if (!group.equals("")) {

                    if (!item.getGroup().equals(group)) {

                        group = "";
                    }
                }
            }
        }

        // The notice appears when any item had no owner or no group information.
        if (foundEmptyOwner || foundEmptyGroup) {

            layout.findViewById(R.id.no_data_text_view).setVisibility(View.VISIBLE);
        }

        TextWatcher textWatcher = new TextWatcher() {

            @Override public void afterTextChanged(Editable arg0) {}

            @Override public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

            @Override public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                updateApplyButtonState();
            }
        };

        // Text is set before the watcher is attached, so prefilling does not call
        // updateApplyButtonState while dialog is still null.
        ownerEditText.setText(owner);
        ownerEditText.setSelection(ownerEditText.length());
        ownerEditText.addTextChangedListener(textWatcher);

        groupEditText.setText(group);
        groupEditText.setSelection(groupEditText.length());
        groupEditText.addTextChangedListener(textWatcher);

        // Recursive application is offered only when the selection contains a directory.
        applyRecursivelyCheckBox.setEnabled(foundDirectory);

        applyRecursivelyCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean bool) {

                        updateApplyButtonState();
                    }
                }
        );

        // The positive button exists only after the dialog is created, so the first gating check
        // runs in onStart.
        dialog = new AlertDialog(activity) {

            @Override public void onStart() {

                updateApplyButtonState();
            }
        };

        dialog.setTitle(R.string.ownership);
        dialog.setView(layout);

        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                Utils.getString(R.string.apply),
                new DialogInterface.OnClickListener() {

                    @Override public void onClick(DialogInterface dialogInterface, int which) {

                        // A group equal to the prefilled one is passed as an empty string; the
                        // owner is always passed as typed.
                        String owner = ownerEditText.getText().toString();
                        String group = groupEditText.getText().toString();
                        if (group.equals(OwnershipDialogWrapper.this.group)) {

                            group = "";
                        }

                        listener.onApply(owner, group, applyRecursivelyCheckBox.isChecked());
                    }
                }
        );

        dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                Utils.getString(R.string.cancel),
                Utils.NULL_CLICK_LISTENER
        );

        return dialog;
    }

    // -----

    private void updateApplyButtonState() {

        // Apply is enabled only when the owner is non-empty, neither field contains a space, and
        // something would change: recursion is checked or a field differs from its prefilled
        // value. E.g. a prefilled "root" with an empty group, left untouched, stays disabled until
        // the box is checked.
        boolean stateOn = true;

        String owner = ownerEditText.getText().toString();
        if (owner.equals("")) {

            stateOn = false;
        }

        String group = groupEditText.getText().toString();

        if (owner.contains(" ") || group.contains(" ")) {

            stateOn = false;
        }

        if (stateOn) {

            if (applyRecursivelyCheckBox.isChecked() || !owner.equals(this.owner) || !group.equals(this.group)) {

                stateOn = true;

            } else {

                stateOn = false;
            }
        }

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(stateOn);
    }
}
