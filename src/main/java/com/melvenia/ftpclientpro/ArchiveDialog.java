/*
 * Dialog that collects an archive file name, format and compression level and passes them to an
 * ArchiveListener when the positive button is pressed. The name's extension follows the format
 * spinner, and the positive button is enabled only while the name is a valid file name. Both
 * spinners turn the selected position straight into an enum ordinal, so the shown lists must stay
 * in enum order. Clicking the button does not dismiss the dialog; that is left to the listener.
 */
package com.melvenia.ftpclientpro;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.melvenia.ftpclientlibrary.BaseActivity;
import com.melvenia.ftpclientlibrary.BaseDialogFragment;
import com.melvenia.ftpclientlibrary.FileUtils;
import com.melvenia.ftpclientlibrary.IntentKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ArchiveDialog extends BaseDialogFragment {
    private final String defaultName;
    private final boolean allowGzip;
    private final ArchiveListener listener;

    private EditText nameEdit;
    private Spinner formatSpinner;
    private Spinner levelSpinner;
    private Button okButton;

    public interface ArchiveListener {
        void onArchive(ArchiveDialog dialog, String name, ArchiveActions.ArchiveType type, ArchiveActions.CompressionLevel level);
    }

    ArchiveDialog(String defaultName, boolean allowGzip, ArchiveListener listener) {
        super();

        this.defaultName = defaultName;
        this.allowGzip = allowGzip;
        this.listener = listener;
    }

    private void setName(String value) {
        // Skipping an identical value avoids resetting the text, which would move the cursor and
        // fire the text watcher again.
        if (!value.equals(nameEdit.getText().toString())) {
            nameEdit.setText(value);
        }
    }

    private String getName() {
        return nameEdit.getText().toString();
    }

    private ArchiveActions.ArchiveType getFormat() {
        // Uses the row position as the ArchiveType ordinal, so the rows "Zip", "Tar + Gzip" and
        // "Gzip" must be listed in the same order as those constants.
        return ArchiveActions.ArchiveType.values()[formatSpinner.getSelectedItemPosition()];
    }

    private ArchiveActions.CompressionLevel getLevel() {
        // Relies on the compression-level array being in CompressionLevel order in the same way.
        return ArchiveActions.CompressionLevel.values()[levelSpinner.getSelectedItemPosition()];
    }

    /**
     * Replaces any known archive suffix with the one for the selected format and keeps the stem;
     * e.g. "docs.tar.gz" with ZIP selected becomes "docs.zip".
     */
    private void updateExtension() {
        final String name = getName();
        final int stemLength;
        if (name.endsWith(".zip")) {
            stemLength = name.lastIndexOf(".zip");
        } else if (name.endsWith(".tar.gz")) {
            stemLength = name.lastIndexOf(".tar.gz");
        } else if (name.endsWith(".tar.Z")) {
            stemLength = name.lastIndexOf(".tar.Z");
        } else if (name.endsWith(".gz")) {
            stemLength = name.lastIndexOf(".gz");
        } else if (name.endsWith(".Z")) {
            stemLength = name.lastIndexOf(".Z");
        } else {
            // Suffix matching is case-sensitive; a name without a known suffix keeps all its text
            // and gains the new extension.
            stemLength = name.length();
        }
        final String newExtension;
        switch (getFormat()) {
            case ZIP:
                newExtension = ".zip";
                break;
            case TAR_GZIP:
                newExtension = ".tar.gz";
                break;
            case GZIP:
                newExtension = ".gz";
                break;
            // Only the three offered formats are handled; any other throws.
            default:
                throw new RuntimeException();
        }
        setName(name.substring(0, stemLength) + newExtension);
    }

    private void updateOkButton() {
        // The button is fetched only in onStart, so text changes before then are ignored until
        // onStart calls this.
        if (okButton != null) {
            okButton.setEnabled(FileUtils.isValidFileName(getName()));
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(final BaseActivity context, Bundle savedInstanceState) {
        final View dialogView = context.getLayoutInflater().inflate(R.layout.archive, null);

        nameEdit = (EditText) dialogView.findViewById(R.id.folder_edit_text);
        // Only on first creation; after recreation the EditText restores its own text. The cursor
        // goes after the extension.
        if (savedInstanceState == null) {
            setName(defaultName + ".zip");
            nameEdit.setSelection(nameEdit.length());
        }
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateOkButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        formatSpinner = (Spinner) dialogView.findViewById(R.id.format_spinner);
        final List<String> formatList = new ArrayList<>();
        formatList.add("Zip");
        formatList.add("Tar + Gzip");
        // Without allowGzip only two rows exist, so the GZIP ordinal cannot be selected.
        if (allowGzip) {
            formatList.add("Gzip");
        }
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, formatList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formatSpinner.setAdapter(dataAdapter);
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection rewrites the extension of the current name.
                updateExtension();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        levelSpinner = (Spinner) dialogView.findViewById(R.id.level_spinner);
        final List<String> levelList = Arrays.asList(FileUtils.getStringArray2(R.array.compressionLevels));
        final ArrayAdapter<String> levelAdapter = new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, levelList);
        levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        levelSpinner.setAdapter(levelAdapter);
        // Preselects the third compression level.
        levelSpinner.setSelection(2);

        // Buttons exist only once the dialog has started, so the positive button is looked up
        // here; replacing its click listener stops AlertDialog from dismissing on click.
        final AlertDialog alertDialog = new AlertDialog(context) {
            @Override
            public void onStart() {
                okButton = getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Name, format and level are read at click time, not when the dialog is
                        // built.
                        listener.onArchive(ArchiveDialog.this, getName(), getFormat(), getLevel());
                    }
                });
                updateOkButton();
            }
        };

        alertDialog.setTitle(R.string.archive);
        alertDialog.setView(dialogView);
        // The no-op listeners let setButton create the buttons; the real positive action is set in
        // onStart.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, FileUtils.getResString(R.string.archive), IntentKeys.noopClickListener);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, FileUtils.getResString(R.string.cancel), IntentKeys.noopClickListener);

        return alertDialog;
    }
}
