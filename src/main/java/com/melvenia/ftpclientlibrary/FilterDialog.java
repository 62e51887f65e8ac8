/*
 * Lets the user create, edit or clear a browser filter and passes the result to the listener.
 * Widgets are prefilled from an existing filter, the Apply button is enabled only while the
 * pattern is non-empty, and Apply builds a new SearchFilter2 from the widget states. With an
 * existing filter the negative button clears it by reporting null; without one it just cancels.
 * The neutral button opens the filter help page.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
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

final class FilterDialog extends BaseDialogFragment {
	interface Listener {
		void onFilterChosen(SearchFilter2 filter);
	}

	/**
	 * The filter being edited, or null when creating one; it also decides what the negative button
	 * does.
	 */
	private final SearchFilter2 filter;
	private final Listener listener;

	private EditText patternEdit;

	private Spinner patternTypeSpinner;
	private Spinner itemTypeSpinner;

	private CheckBox caseSensitiveBox;
	private CheckBox invertPatternBox;
	private CheckBox keepOthersBox;
	private CheckBox disableBox;

	FilterDialog(SearchFilter2 filter, Listener listener) {
		this.filter=filter;
		this.listener=listener;
	}

	private void updateApplyButton() {
		((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(patternEdit.getText().toString().length()>0);
	}

	@Override
	public Dialog onCreateDialog(final BaseActivity activity, Bundle savedInstanceState) {
		View view = activity.getLayoutInflater().inflate(R.layout.browser_filter, null);
		patternEdit=(EditText) view.findViewById(R.id.pattern_edit_text);
		patternEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		patternTypeSpinner=(Spinner) view.findViewById(R.id.pattern_type_spinner);
		itemTypeSpinner=(Spinner) view.findViewById(R.id.item_type_spinner);
		caseSensitiveBox=(CheckBox) view.findViewById(R.id.case_sensitive_check_box);
		invertPatternBox=(CheckBox) view.findViewById(R.id.invert_pattern_check_box);
		keepOthersBox=(CheckBox) view.findViewById(R.id.keep_others_check_box);
		disableBox=(CheckBox) view.findViewById(R.id.disable_check_box);

		// Spinner positions become enums by ordinal, so these array resources must list items in
		// FilterPatternType and FilterItemType order.
		String[] patternTypes=FileUtils.getStringArray2(R.array.filterPatternTypes);
		ArrayAdapter<String> patternTypeAdapter=new ArrayAdapter<String>(activity, R.layout.support_simple_spinner_dropdown_item, patternTypes);
		patternTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		patternTypeSpinner.setAdapter(patternTypeAdapter);

		String[] itemTypes=FileUtils.getStringArray2(R.array.filterObjectTypes);
		ArrayAdapter<String> itemTypeAdapter=new ArrayAdapter<String>(activity, R.layout.support_simple_spinner_dropdown_item, itemTypes);
		itemTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		itemTypeSpinner.setAdapter(itemTypeAdapter);

		itemTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Keep-others only applies when a specific item type is chosen; position 0 is ANY.
				keepOthersBox.setEnabled(itemTypeSpinner.getSelectedItemPosition()!=0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		if (filter!=null) {
			patternEdit.setText(filter.getPattern());
			patternEdit.setSelection(patternEdit.length());
			// Enum ordinals select the spinner rows, the reverse of the mapping used on Apply.
			patternTypeSpinner.setSelection(filter.getMatchMode().ordinal());
			itemTypeSpinner.setSelection(filter.getTargetType().ordinal());
			caseSensitiveBox.setChecked(filter.isCaseSensitive());
			invertPatternBox.setChecked(filter.isNegated());
			keepOthersBox.setChecked(filter.isAcceptOthers());
			disableBox.setChecked(filter.isDisabled());
		}

		// The watcher is added after prefilling, so setting the text does not try to update a
		// button that does not exist yet.
		patternEdit.addTextChangedListener(new TextWatcher() {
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

		AlertDialog dlg=new AlertDialog(activity) {
			@Override
			public void onStart() {
				super.onStart();
				// Replacing the handler after super.onStart keeps the dialog open when the pattern
				// is rejected.
				getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SearchFilter2 filter;
						// A PatternSyntaxException from building the filter shows an error and
						// keeps the dialog open for correction.
						try {
							filter=new SearchFilter2(patternEdit.getText().toString(), FilterPatternType.values()[patternTypeSpinner.getSelectedItemPosition()],FilterItemType.values()[itemTypeSpinner.getSelectedItemPosition()],caseSensitiveBox.isChecked(),invertPatternBox.isChecked(),keepOthersBox.isChecked(),disableBox.isChecked());
						} catch (PatternSyntaxException e) {
							getSession().addDialog(new MessageDialog(R.string.error,R.string.invalid_regular_expression));
							return;
						}
						dismiss();
						listener.onFilterChosen(filter);
					}
				});
				// Buttons exist only after start, so the initial enable state is set here.
				updateApplyButton();
			}
		};
		dlg.setTitle(R.string.filter);
		dlg.setView(view);
		// The negative button is Cancel when creating a filter, and Clear, which reports null to
		// the listener, when editing one.
		if (filter==null) {
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, FileUtils.getResString(R.string.cancel), IntentKeys.noopClickListener);
		} else {
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, FileUtils.getResString(R.string.clear), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismisses before notifying, so the listener's clear runs with the dialog gone.
					dismiss();
					listener.onFilterChosen(null);
				}
			});
		}
		// The no-op listener only creates the Apply button; its real handler is set in onStart.
		dlg.setButton(DialogInterface.BUTTON_POSITIVE, FileUtils.getResString(R.string.apply), IntentKeys.noopClickListener);
		dlg.setButton(DialogInterface.BUTTON_NEUTRAL, FileUtils.getResString(R.string.help), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the filter help topic through the hosting activity.
				getBaseActivity().openHelp("filter");
			}
		});

		return dlg;
	}
}
