/*
 * Builds the dialog shown when a file already exists, and reports the user's choice to a listener
 * as one Result value. With both directory items given, a detailed layout shows the name plus
 * source and target info, and hides the resume option unless resume is allowed; otherwise a
 * shorter layout shows only a message. Continue turns the checked radio button and the "all" check
 * box into a Result, while Cancel and any cancel of the dialog report CANCEL. Each path dismisses
 * the dialog before calling the listener.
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

public final class FileExistsDialogWrapper extends DialogWrapper {
    /**
     * Each action except CANCEL has an _ALL variant, chosen when the check box is ticked.
     */
    public enum Result {
        REPLACE_IF_OLDER, REPLACE_IF_OLDER_ALL, REPLACE, REPLACE_ALL, RESUME, RESUME_ALL, SKIP, SKIP_ALL, CANCEL
    }

    public interface OnResultListener {
        void onResult(Result result);
    }

    private final String file;
    private DirectoryItem sourceItem;
    private DirectoryItem targetItem;
    private boolean allowResume;
    private final OnResultListener listener;

    /**
     * Without source and target items the dialog uses the layout with no details, and allowResume
     * stays false.
     */
    public FileExistsDialogWrapper(String file, OnResultListener listener) {
        this.file = file;
        this.listener = listener;
    }

    public FileExistsDialogWrapper(String file, DirectoryItem sourceItem, DirectoryItem targetItem, boolean allowResume, OnResultListener listener) {
        this.file = file;
        this.sourceItem = sourceItem;
        this.targetItem = targetItem;
        this.allowResume = allowResume;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(final AppActivity activity, Bundle savedInstanceState) {
        // The detailed layout is used only when both items are present; one null item is treated
        // like none.
        boolean info = sourceItem != null && targetItem != null;
        int layoutId;
        if (info) layoutId = R.layout.file_exists;
        else layoutId = R.layout.file_exists_no_info;
        View layout = activity.getLayoutInflater().inflate(layoutId, null);
        final RadioButton replaceRadioButton = (RadioButton) layout.findViewById(R.id.replace_radio_button);
        final RadioButton replaceIfOlderRadioButton = (RadioButton) layout.findViewById(R.id.replace_if_older_radio_button);
        final RadioButton resumeRadioButton = (RadioButton) layout.findViewById(R.id.resume_radio_button);
        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.check_box);
        if (info) {
            ((TextView) layout.findViewById(R.id.file_text_view)).setText(file);
            ((TextView) layout.findViewById(R.id.source_text_view)).setText(Utils.formatDirectoryItemInfo(sourceItem));
            ((TextView) layout.findViewById(R.id.target_text_view)).setText(Utils.formatDirectoryItemInfo(targetItem));
            // With the button gone, the resume choice cannot be picked, so Continue never yields
            // RESUME or RESUME_ALL here.
            if (!allowResume) resumeRadioButton.setVisibility(View.GONE);
        }
        else {
            ((TextView) layout.findViewById(R.id.text_view)).setText(Utils.formatString(R.string.file_exists_message_s, file));
        }
        // Overriding cancel sends any cancel of the dialog, such as the back key, through the same
        // path as the Cancel button, so the listener hears CANCEL instead of the dialog just
        // closing silently.
        AlertDialog dialog = new AlertDialog(activity) {
            @Override
            public void cancel() {
                dismissAndNotifyResult(Result.CANCEL);
            }
        };
        dialog.setView(layout);
        dialog.setTitle(R.string.file_exists);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getString(R.string.continue_), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Result result;
                boolean all = checkBox.isChecked();
                // The null checks let a layout leave out these two buttons; replaceRadioButton has
                // no such check, so every layout must contain it.
                if (replaceIfOlderRadioButton != null && replaceIfOlderRadioButton.isChecked()) {
                    if (all) result = Result.REPLACE_IF_OLDER_ALL;
                    else result = Result.REPLACE_IF_OLDER;
                }
                else if (replaceRadioButton.isChecked()) {
                    if (all) result = Result.REPLACE_ALL;
                    else result = Result.REPLACE;
                }
                else if (resumeRadioButton != null && resumeRadioButton.isChecked()) {
                    if (all) result = Result.RESUME_ALL;
                    else result = Result.RESUME;
                }
                else {
                    // Anything that is not replace-if-older, replace or resume counts as skip,
                    // including the case where no radio button is checked.
                    if (all) result = Result.SKIP_ALL;
                    else result = Result.SKIP;
                }
                dismissAndNotifyResult(result);
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, Utils.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissAndNotifyResult(Result.CANCEL);
            }
        });
        return dialog;
    }

    /**
     * Dismisses first, so the dialog is already closing when the listener runs and may open
     * another dialog.
     */
    private void dismissAndNotifyResult(Result result) {
        getDialog().dismiss();
        listener.onResult(result);
    }
}
