/*
 * Builds an extraction dialog in which the user picks a target: the current folder, a typed folder
 * name, or a test run with no target. The user also chooses whether to delete the source files.
 * Radio toggles and folder edits all lead to updateButtons, which refreshes the enabled state of
 * the checkbox, the text field and the OK button. The positive button's click handling is
 * installed in onStart, where the button first exists. It dismisses the dialog and passes the
 * chosen path and delete flag to the listener given at construction.
 */
package com.melvenia.ftpclientpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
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

import com.melvenia.ftpclientlibrary.BaseActivity;
import com.melvenia.ftpclientlibrary.BaseDialogFragment;
import com.melvenia.ftpclientlibrary.FileUtils;
import com.melvenia.ftpclientlibrary.IntentKeys;

/**
 * The constructor captures the initial folder and listener, while all view fields stay null until
 * onCreateDialog inflates the layout and onStart fetches the OK button.
 */
final class ExtractDialog extends BaseDialogFragment {

    /**
     * Receives an empty path for the current folder, null for a test run, or the typed folder name
     * otherwise. deleteSourceFiles is false whenever the test option is selected.
     */
    interface OnExtractListener {
        void onExtract(String path, boolean deleteSourceFiles);
    }

    private final String initialFolder;
    private final OnExtractListener listener;

    private EditText folderEdit;
    private RadioButton currentFolderRadio;
    private CheckBox deleteSourceCheck;
    private Button okButton;
    private RadioButton folderRadio;
    private RadioButton testRadio;

    ExtractDialog(final String initialFolder, final OnExtractListener listener) {
        this.initialFolder = initialFolder;
        this.listener = listener;
    }

    /**
     * Checks the radios in priority order: current folder yields "", test yields null, and
     * anything else falls back to the folder text. For example, typing "out" with the folder radio
     * set returns "out".
     */
    private String getTargetPath() {
        return currentFolderRadio.isChecked() ? "" :
                testRadio.isChecked() ? null :
                        getFolderText();
    }

    /**
     * Because the checkbox must also be enabled, a test run never deletes sources, even if the box
     * stayed ticked from an earlier choice.
     */
    private boolean shouldDeleteSource() {
        return deleteSourceCheck.isEnabled() && deleteSourceCheck.isChecked();
    }

    private String getFolderText() {
        return folderEdit.getText().toString();
    }

    private void updateButtons() {
        // Posting defers the refresh to a later message on this thread's looper, so it reads radio
        // states after the current check change has fully settled.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                deleteSourceCheck.setEnabled(!testRadio.isChecked());
                folderEdit.setEnabled(folderRadio.isChecked());
                // Only the folder option needs validation. With it selected, OK stays disabled
                // until FileUtils.isValidFileName accepts the typed text.
                okButton.setEnabled(
                        currentFolderRadio.isChecked() ||
                                testRadio.isChecked() ||
                                FileUtils.isValidFileName(getFolderText()));
            }
        });
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(BaseActivity activity, Bundle savedInstanceState) {
        View view = getBaseActivity().getLayoutInflater().inflate(R.layout.extract, null);

        currentFolderRadio = (RadioButton) view.findViewById(R.id.current_folder_radio_button);
        CompoundButton.OnCheckedChangeListener radioListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching options fires an uncheck on the old radio and a check on the new one.
                // Reacting only to the check avoids a second, redundant refresh.
                if (isChecked) {
                    updateButtons();
                }
            }
        };
        currentFolderRadio.setOnCheckedChangeListener(radioListener);

        folderRadio = (RadioButton) view.findViewById(R.id.folder_radio_button);
        folderRadio.setOnCheckedChangeListener(radioListener);

        testRadio = (RadioButton) view.findViewById(R.id.test_radio_button);
        testRadio.setOnCheckedChangeListener(radioListener);

        folderEdit = (EditText) view.findViewById(R.id.folder_edit_text);
        folderEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The initial text is set before the watcher is attached, so prefilling neither selects
        // the folder radio nor triggers a refresh.
        folderEdit.setText(initialFolder);
        // Places the cursor after the prefilled initial folder.
        folderEdit.setSelection(folderEdit.length());
        folderEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Editing the name implies the folder option, so that radio is selected along with
                // the refresh.
                updateButtons();
                folderRadio.setChecked(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        deleteSourceCheck = (CheckBox) view.findViewById(R.id.delete_source_files_check_box);
        AlertDialog dialog = new AlertDialog(getBaseActivity()) {
            @Override
            public void onStart() {
                // getButton returns the button only once the dialog is shown, which is why the
                // listener is attached here rather than at creation.
                okButton = getButton(BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A custom click listener replaces the dialog's automatic dismissal, so
                        // dismiss is called explicitly before the choice is reported.
                        dismiss();
                        listener.onExtract(getTargetPath(), shouldDeleteSource());
                    }
                });
                updateButtons();
            }
        };
        dialog.setTitle(R.string.extract);
        dialog.setView(view);
        // A no-op listener is passed so that both buttons get created. The positive button's real
        // handler is set in onStart.
        dialog.setButton(Dialog.BUTTON_POSITIVE, FileUtils.getResString(R.string.extract), IntentKeys.noopClickListener);
        dialog.setButton(Dialog.BUTTON_NEGATIVE, FileUtils.getResString(R.string.cancel), IntentKeys.noopClickListener);
        return dialog;
    }

}
