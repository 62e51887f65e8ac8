/*
 * Builds the search dialog, which turns a typed pattern, a pattern type, an item type and a
 * case-sensitivity choice into a SearchFilter and passes it to the Listener. The Search button is
 * enabled only while the pattern is non-empty. Its click handler is installed in onStart, so an
 * invalid regular expression shows an error and leaves the dialog open, and the listener is called
 * only after the dialog has been dismissed.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.regex.PatternSyntaxException;

public class SearchDialogWrapper extends DialogWrapper {

    public interface Listener {

        void onSearchFilterCreated(SearchFilter searchFilter);
    }

    private Listener listener;
    private EditText patternEditText;
    private Spinner patternTypeSpinner, itemTypeSpinner;
    private CheckBox caseSensitiveCheckBox;

    public SearchDialogWrapper(Listener listener) {

        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(AppActivity context, Bundle savedInstanceState) {

        // create view
        View view = context.getLayoutInflater().inflate(R.layout.search_filter, null);

        // find elements
        patternEditText = (EditText)view.findViewById(R.id.patternEditText);
        patternEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Re-checks the Search button on every edit, so clearing the field disables it.
        patternEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                updateSearchButton();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        patternTypeSpinner = (Spinner)view.findViewById(R.id.patternTypeSpinner);
        itemTypeSpinner = (Spinner)view.findViewById(R.id.itemTypeSpinner);
        caseSensitiveCheckBox = (CheckBox)view.findViewById(R.id.caseSensitiveCheckBox);

        // find search by items
        String[] items = Utils.getStringArray(R.array.filter_pattern_types);

        // The selected spinner positions are later used as indexes into FilterPatternType.values()
        // and FilterItemType.values(), so each string array must list its entries in the same
        // order as the matching enum.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.support_simple_spinner_dropdown_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        patternTypeSpinner.setAdapter(adapter);

        // find show items
        items = Utils.getStringArray(R.array.filter_object_types);

        adapter = new ArrayAdapter<String>(context, R.layout.support_simple_spinner_dropdown_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        itemTypeSpinner.setAdapter(adapter);

        // make alert dialog
        final AlertDialog dialog = new AlertDialog(context) {

            // Runs when the dialog is shown, after its buttons exist, so the initial enabled state
            // and the real click handler can only be set here.
            @Override
            public void onStart() {

                updateSearchButton();

                // Replacing the positive button's listener bypasses AlertDialog's automatic
                // dismiss, so the dialog closes only through the explicit dismiss() below.
                getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        SearchFilter searchFilter = null;

                        try {

                            searchFilter = new SearchFilter(patternEditText.getText().toString(), FilterPatternType.values()[patternTypeSpinner.getSelectedItemPosition()], FilterItemType.values()[itemTypeSpinner.getSelectedItemPosition()], caseSensitiveCheckBox.isChecked());
                        }
                        catch (PatternSyntaxException e) {

                            getDialogController().showDialog(new AlertDialogWrapper(R.string.error, R.string.invalid_regular_expression));

                            // don't continue since we don't want to close the search by dialog
                            return;
                        }

                        // dismiss the dialog
                        dismiss();

                        // listener callback
                        listener.onSearchFilterCreated(searchFilter);
                    }
                });
            }
        };

        dialog.setTitle(R.string.search);
        dialog.setView(view);
        // Both buttons get a placeholder listener so that they are created; the real handler for
        // the positive button is set in onStart.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getString(R.string.search), Utils.NULL_CLICK_LISTENER);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, Utils.getString(R.string.cancel), Utils.NULL_CLICK_LISTENER);

        return dialog;
    }

    /**
     * Enables Search only for a non-empty pattern; because it reads getDialog(), it must run only
     * once the dialog exists.
     */
    private void updateSearchButton() {

        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(patternEditText.getText().toString().length() > 0);
    }
}
