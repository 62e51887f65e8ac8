/*
 * Dialog that edits a BrowserFilter and hands the outcome to OnApplyListener: a newly built filter
 * on Apply, or null on Clear. The fields are filled from the given filter when there is one, with
 * spinner positions taken from enum ordinals, and read back the same way, so each string array
 * must list its entries in the same order as its enum. Apply is enabled only while the pattern is
 * non-empty, and Clear is disabled when no filter was passed in. Building the filter can throw
 * PatternSyntaxException, which shows an error and keeps the dialog open.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.regex.PatternSyntaxException;

public final class FilterDialogWrapper extends DialogWrapper {
    public interface OnApplyListener {
        void onApply(BrowserFilter filter);
    }

    private final BrowserFilter filter;
    private final OnApplyListener listener;
    private EditText patternEditText;
    private Spinner patternTypeSpinner;
    private Spinner itemTypeSpinner;
    private CheckBox caseSensitiveCheckBox;
    private CheckBox invertPatternCheckBox;
    private CheckBox keepOthersCheckBox;
    private CheckBox disableCheckBox;

    public FilterDialogWrapper(BrowserFilter filter, OnApplyListener listener) {
        this.filter = filter;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(final AppActivity activity, Bundle savedInstanceState) {
        View layout = activity.getLayoutInflater().inflate(R.layout.browser_filter, null);
        patternEditText = (EditText) layout.findViewById(R.id.pattern_edit_text);
        patternEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        patternTypeSpinner = (Spinner) layout.findViewById(R.id.pattern_type_spinner);
        itemTypeSpinner = (Spinner) layout.findViewById(R.id.item_type_spinner);
        caseSensitiveCheckBox = (CheckBox) layout.findViewById(R.id.case_sensitive_check_box);
        invertPatternCheckBox = (CheckBox) layout.findViewById(R.id.invert_pattern_check_box);
        keepOthersCheckBox = (CheckBox) layout.findViewById(R.id.keep_others_check_box);
        disableCheckBox = (CheckBox) layout.findViewById(R.id.disable_check_box);
        // Position i in this spinner becomes FilterPatternType.values()[i] when Apply builds the
        // filter.
        String[] items = Utils.getStringArray(R.array.filter_pattern_types);
        ArrayAdapter<String> patternTypeAdapter = new ArrayAdapter<>(activity, R.layout.support_simple_spinner_dropdown_item, items);
        patternTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        patternTypeSpinner.setAdapter(patternTypeAdapter);
        // Position i here becomes FilterItemType.values()[i] in the same way.
        items = Utils.getStringArray(R.array.filter_object_types);
        ArrayAdapter<String> itemTypeAdapter = new ArrayAdapter<>(activity, R.layout.support_simple_spinner_dropdown_item, items);
        itemTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        itemTypeSpinner.setAdapter(itemTypeAdapter);
        itemTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keep-others can be changed only when the item type is not the first entry; its
                // checked state is still read on Apply either way.
                keepOthersCheckBox.setEnabled(itemTypeSpinner.getSelectedItemPosition() != 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // With no filter the controls keep their layout defaults, and Clear is disabled in
        // onStart.
        if (filter != null) {
            patternEditText.setText(filter.getPattern());
            // Puts the cursor at the end of the restored pattern.
            patternEditText.setSelection(patternEditText.length());
            // The ordinal is used as the spinner position, the reverse of the values() lookup on
            // Apply.
            patternTypeSpinner.setSelection(filter.getPatternType().ordinal());
            itemTypeSpinner.setSelection(filter.getItemType().ordinal());
            caseSensitiveCheckBox.setChecked(filter.getCaseSensitive());
            invertPatternCheckBox.setChecked(filter.getInvertPattern());
            keepOthersCheckBox.setChecked(filter.getKeepOthers());
            disableCheckBox.setChecked(filter.getDisable());
        }
        // The watcher is added after the pattern is restored, so setting that text does not call
        // updateApplyButton.
        patternEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateApplyButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        AlertDialog dialog = new AlertDialog(activity) {
            @Override
            public void onStart() {
                // Listeners are set in onStart because the buttons exist by then; replacing the
                // ones given to setButton stops clicks from closing the dialog on their own.
                super.onStart();
                // With no starting filter there is nothing to clear.
                if (filter == null){
                    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
                }
                else{
                    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            // Passing null tells the listener to drop the filter.
                            listener.onApply(null);
                        }
                    });
                }
                getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BrowserFilter filter;
                        try {
                            // The spinner positions are used as indexes into the enum values, so
                            // they must stay within each enum's size.
                            filter = new BrowserFilter(patternEditText.getText().toString(),
                                    FilterPatternType.values()[patternTypeSpinner.getSelectedItemPosition()],
                                    FilterItemType.values()[itemTypeSpinner.getSelectedItemPosition()],
                                    caseSensitiveCheckBox.isChecked(),
                                    invertPatternCheckBox.isChecked(),
                                    keepOthersCheckBox.isChecked(),
                                    disableCheckBox.isChecked()
                            );
                        }
                        catch (PatternSyntaxException e) {
                            // Returning here keeps the dialog open with the user's input, so the
                            // pattern can be corrected.
                            getDialogController().showDialog(new AlertDialogWrapper(R.string.error, R.string.invalid_regular_expression));
                            return;
                        }
                        dismiss();
                        listener.onApply(filter);
                    }
                });
                // Sets the starting state of Apply, e.g. disabled when there is no starting filter
                // and the pattern is empty.
                updateApplyButton();
            }
        };
        dialog.setTitle(R.string.filter);
        dialog.setView(layout);
        // Placeholder listeners only; the positive and neutral clicks are replaced in onStart,
        // while Cancel keeps the default close.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, Utils.getString(R.string.cancel), Utils.NULL_CLICK_LISTENER);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getString(R.string.apply) , Utils.NULL_CLICK_LISTENER);
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, Utils.getString(R.string.clear) , Utils.NULL_CLICK_LISTENER);
        return dialog;
    }

    /**
     * Any non-empty pattern enables Apply, even a single space, e.g. " " enables it and ""
     * disables it.
     */
    private void updateApplyButton() {
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(patternEditText.getText().toString().length() > 0);
    }
}
