/*
 * Shows a search form with pattern text, pattern type, item type and a case box, and hands the
 * built SearchFilter to the listener. The Search button is enabled only while the text is not
 * empty, checked on each edit and when the dialog starts. Its click handler is replaced in onStart
 * so an invalid regular expression shows an error without closing the form. Spinner positions are
 * turned into enum constants by index, so the string arrays must list entries in enum order.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.regex.PatternSyntaxException;

class SearchFilterDialog extends BaseDialogFragment {
    interface FilterListener {
        void onSearch(SearchFilter filter);
    }

    private EditText patternEditText;
    private Spinner patternTypeSpinner, itemTypeSpinner;
    private CheckBox caseSensitiveBox;
    private final FilterListener listener;

    SearchFilterDialog(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * Called from the text watcher and from onStart; the button exists only once the dialog has
     * been shown.
     */
    private void updateOkButton() {
        AlertDialog dialog = (AlertDialog)getDialog();

        String pattern = patternEditText.getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(pattern.length() > 0);
    }

    @Override
    public Dialog onCreateDialog(BaseActivity activity, Bundle savedInstanceState) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.search_filter, null);

        patternEditText = (EditText)dialogView.findViewById(R.id.patternEditText);
        patternEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        patternEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateOkButton();
            }

            public void afterTextChanged(Editable s) {
            }
        });

        patternTypeSpinner = (Spinner)dialogView.findViewById(R.id.patternTypeSpinner);

        itemTypeSpinner = (Spinner)dialogView.findViewById(R.id.itemTypeSpinner);

        caseSensitiveBox = (CheckBox)dialogView.findViewById(R.id.caseSensitiveCheckBox);

        // Position i in this array selects FilterPatternType.values()[i] on search.
        String patternTypes[] = FileUtils.getStringArray2(R.array.filterPatternTypes);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.support_simple_spinner_dropdown_item, patternTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        patternTypeSpinner.setAdapter(adapter);

        String objectTypes[] = FileUtils.getStringArray2(R.array.filterObjectTypes);

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(activity, R.layout.support_simple_spinner_dropdown_item, objectTypes);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        itemTypeSpinner.setAdapter(adapter2);

        // onStart is overridden because the dialog's buttons exist only after it starts.
        AlertDialog dialog = new AlertDialog(activity) {
            @Override
            public void onStart() {
                updateOkButton();

                // Replaces the standard handler, which would close the dialog on any press, so the
                // dialog stays open when the filter cannot be built.
                getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SearchFilter filter;
                        try {
                            // Throws PatternSyntaxException for a bad regular expression, caught
                            // below.
                            filter = new SearchFilter(
                                            patternEditText.getText().toString(),
                                            FilterPatternType.values()[patternTypeSpinner.
                                                    getSelectedItemPosition()],
                                            FilterItemType.values()[itemTypeSpinner.getSelectedItemPosition()],
                                            caseSensitiveBox.isChecked());
                        }
                        catch (PatternSyntaxException e) {
                            // The error goes to the session as a separate dialog while this form
                            // stays open for correction.
                            getSession().addDialog(new MessageDialog(R.string.error,
                                    R.string.invalid_regular_expression));
                            return;
                        }

                        // Closed before the listener runs, so the listener starts the search with
                        // the form gone.
                        dismiss();

                        listener.onSearch(filter);
                    }
                });
            }
        };

        dialog.setTitle(R.string.search);
        dialog.setView(dialogView);
        // No-op listeners are placeholders: the Search button's is replaced in onStart, and Cancel
        // just closes the dialog.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, FileUtils.getResString(R.string.search),
                IntentKeys.noopClickListener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, FileUtils.getResString(R.string.cancel),
                IntentKeys.noopClickListener);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, FileUtils.getResString(R.string.help),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the help page for searching without using the form's values.
                        getBaseActivity().openHelp("search");
                    }
                });

        return dialog;
    }
}
