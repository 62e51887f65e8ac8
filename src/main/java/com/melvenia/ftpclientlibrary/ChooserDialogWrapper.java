/*
 * Shows a dialog that browses directories from a starting path and reports the chosen file or
 * folder path to a listener. onCreateDialog builds the views and wires their listeners. Each way
 * of navigating (typing a path, the parent button, tapping a folder) updates the shared path field
 * and then calls loadDir, which lists, sorts and shows that directory through the list adapter.
 * The items array is shared by the adapter and the click handler and is replaced only inside
 * loadDir. In FILE mode, tapping a file ends the dialog; in FOLDER mode the list holds only
 * folders and the Choose button reports the current path.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Dialog for choosing files or folders.
 * <p>
 * Current path can be changed manually. If user chooses a path that does not exists,
 * an empty list of items is displayed for that path.
 * <p>
 * If initial path for the chooser is null or invalid absolute path, path to external storage is
 * used.
 */
public final class ChooserDialogWrapper extends DialogWrapper {
    public enum Mode {
        FILE,
        FOLDER
    }

    public interface OnChoiceListener {
        void onChosen(String path);
    }

    /**
     * Receives the full path of the chosen file or folder, and is called only after the dialog has
     * been dismissed.
     */
    private final OnChoiceListener listener;
    private Mode mode;
    /**
     * Directory currently shown. Every navigation writes it before calling loadDir, and in FOLDER
     * mode the Choose button reports it as the choice.
     */
    private String path;
    /**
     * Stays null in FILE mode, so listDirectory gets no filter there; in FOLDER mode it keeps only
     * directories.
     */
    private DirectoryItemFilter filter;

    private Button directoryButton;
    private ImageButton upButton;
    private BrowserListView listView;

    /**
     * Listing read by the adapter and indexed by the item click handler; loadDir replaces it and
     * never leaves it null once it returns.
     */
    private DirectoryItem[] items;
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Items is null only while loadDir runs, and the adapter reports zero rows then.
            return items != null ? items.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler works from the position, not the id.
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when the list offers one and inflates chooser_item only
            // for new rows.
            View _convertView = convertView;
            if (_convertView == null)
                _convertView = getActivity().getLayoutInflater().inflate(R.layout.chooser_item, parent, false);

            DirectoryItem diritem = items[position];
            ((ImageView) _convertView.findViewById(R.id.image_view)).setImageDrawable(Utils.getDirectoryItemDrawable(getActivity(), diritem));
            TextView textView = (TextView) _convertView.findViewById(R.id.text_view);
            // Applies the truncate-long-paths setting on every bind, so a recycled row follows the
            // current setting.
            textView.setSingleLine(App.instance().getSettingsManager().getTruncateLongPaths());
            textView.setText(diritem.getName());

            return _convertView;
        }
    };

    public ChooserDialogWrapper(Mode mode, String currentPath, OnChoiceListener listener) {
        this.mode = mode;
        this.path = currentPath != null && Utils.isValidAbsolutePath(currentPath)
                ? currentPath : Utils.getExternalStorageDirPath();
        this.listener = listener;

        // create directory filter
        if (mode.equals(Mode.FOLDER)) {
            // Keeps directories only, so the FOLDER-mode list never shows files and every tap
            // there navigates.
            filter = new DirectoryItemFilter() {
                @Override
                public boolean matches(DirectoryItem diritem) {
                    return diritem.isDirectory();
                }
            };
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final AppActivity activity, Bundle savedInstanceState) {
        View view = activity.getLayoutInflater().inflate(R.layout.chooser, null);

        directoryButton = (Button) view.findViewById(R.id.directory_button);
        directoryButton.setSingleLine(App.instance().getSettingsManager().getTruncateLongPaths());
        Utils.setViewTooltip(activity, directoryButton, R.string.path);
        directoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a text dialog prefilled with the current path. The Go action accepts only
                // text that differs from the current path and is a valid absolute path, and
                // applying it navigates there.
                getDialogController().showDialog(new EditTextDialogWrapper(
                        null, null,
                        path,
                        activity.getString(R.string.path),
                        activity.getString(R.string.go),
                        new EditTextDialogWrapper.OnEventListener() {
                            @Override
                            public void onApply(String text) {
                                ChooserDialogWrapper.this.path = text;
                                loadDir();
                            }

                            @Override
                            public boolean onValidateInput(String text) {
                                return !text.equals(path) && Utils.isValidAbsolutePath(text);
                            }

                            @Override
                            public boolean onTryApply(String text) {
                                return true;
                            }
                        }
                ));
            }
        });

        upButton = (ImageButton) view.findViewById(R.id.up_button);
        upButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Moves to the path that Utils.extractPath derives from the shown directory;
                // loadDir disables this button at the root.
                path = Utils.extractPath(directoryButton.getText().toString());
                loadDir();
            }
        });
        Utils.setViewTooltip(activity, upButton, R.string.parent_folder);

        listView = (BrowserListView) view.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Takes the directory from the button text, which loadDir keeps equal to path.
                String dirpath = directoryButton.getText().toString();
                DirectoryItem diritem = items[position];

                // In FILE mode a directory is opened and a file ends the dialog with its full
                // path.
                if (mode.equals(Mode.FILE)) {
                    if (diritem.isDirectory()) {
                        path = Utils.concatPaths(dirpath, diritem.getName());
                        loadDir();
                    } else {
                        // Dismisses before notifying, so the listener runs with the chooser
                        // already closed.
                        getDialog().dismiss();
                        listener.onChosen(Utils.concatPaths(dirpath, diritem.getName()));
                    }
                } else {
                    // In FOLDER mode the filter admits only directories, so every tap navigates
                    // into the tapped folder.
                    path = Utils.concatPaths(dirpath, diritem.getName());
                    loadDir();
                }
            }
        });

        // Must run after all three views are assigned, because loadDir writes to the directory
        // button, the up button and the list.
        loadDir();

        // dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(mode.equals(Mode.FILE) ? R.string.choose_file : R.string.choose_folder);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, null);
        // Only FOLDER mode gets a Choose button, and it reports the directory being shown; FILE
        // mode reports through a list tap instead.
        if (mode.equals(Mode.FOLDER)) {
            builder.setPositiveButton(R.string.choose, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getDialog().dismiss();
                    listener.onChosen(path);
                }
            });
        }
        return builder.create();
    }

    private void loadDir() {
        // Cleared before listing; getCount treats null as zero rows.
        items = null;
        directoryButton.setText(path);
        // The parent button is disabled only at "/"; at /sdcard, for example, it stays enabled.
        upButton.setEnabled(!path.equals("/"));
        items = Utils.listDirectory(path, filter);
        if (items != null) {
            Arrays.sort(items, new DirectorySorter());
        } else {
            // Replaced with an empty array so that getItem, getView and the click handler can
            // index items without a null check.
            items = new DirectoryItem[0];
        }
        adapter.notifyDataSetChanged();
        // Skips running state animations on the reused row drawables, so rows do not carry a
        // leftover pressed look from the previous folder.
        ViewCompat.jumpDrawablesToCurrentState(listView);
        // Every directory change starts at the top of the list.
        listView.setScrollPosition(new ScrollPosition(0, 0));
        listView.awakenScrollBars();
    }
}
