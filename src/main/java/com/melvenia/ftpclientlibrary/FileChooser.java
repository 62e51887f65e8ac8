/*
 * Dialog that browses the local file system from a start folder and hands a chosen path to a
 * callback. refreshList reloads the shared entries array for currentPath, sorts it and resets the
 * list view. Each navigation action (typing a path, the parent button, tapping a folder) sets
 * currentPath first and then calls refreshList. In FILE mode, tapping a file dismisses the dialog
 * and reports that file's path. In FOLDER mode only directories are listed, tapping one enters it,
 * and the Choose button reports currentPath.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

final class FileChooser extends BaseDialogFragment {

    interface PathCallback {
        void pick(String path);
    }

    enum Mode {
        FILE,
        FOLDER
    }

    private BrowserListView listView;
    private ImageButton parentButton;
    private Button pathButton;
    private final Mode mode;
    /**
     * Left null in FILE mode; in FOLDER mode it is set to a filter that accepts directories only.
     */
    private EntryFilter filter;
    private final PathCallback callback;
    private String currentPath;
    private FtpEntry[] entries;
    /**
     * Backs the list view with the entries array; rows are recycled through convertView and
     * rebound from the entry at each position.
     */
    private final BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return entries != null ? entries.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return entries[position];
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used, so every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getBaseActivity().getLayoutInflater().inflate(R.layout.chooser_item, parent, false);
            }
            FtpEntry entry = entries[position];
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image_view);
            imageView.setImageDrawable(FileUtils.getFileIcon(getBaseActivity(), entry));
            TextView textView = (TextView) convertView.findViewById(R.id.text_view);
            // Row text follows the truncate-long-paths setting, which is read each time a row is
            // bound.
            textView.setSingleLine(ClientApplication.getInstance().getSettings().isTruncateLongPaths());
            textView.setText(entry.getName());
            return convertView;
        }
    };

    FileChooser(Mode mode, String currentPath, PathCallback callback) {
        this.mode = mode;
        // A null or invalid start path is replaced by the external storage path, so the first
        // listing starts there instead.
        this.currentPath = currentPath == null || !FileUtils.isValidPath(currentPath) ? FileUtils.getExternalStoragePath() : currentPath;
        this.callback = callback;
        if (mode.equals(FileChooser.Mode.FOLDER)) {
            this.filter = new EntryFilter() {
                @Override
                public boolean accept(FtpEntry entry) {
                    return entry.isDirectory();
                }
            };
        }
    }

    private void refreshList() {
        entries = null;
        pathButton.setText(currentPath);
        // At the root "/" there is no parent, so the parent button is disabled.
        parentButton.setEnabled(!currentPath.equals("/"));
        entries = FileUtils.listFiles3(currentPath, filter);
        // A null listing becomes an empty array, so the adapter and the item click handler never
        // index a null array.
        if (entries != null) {
            Arrays.sort(entries, new FtpEntryComparator());
        } else {
            entries = new FtpEntry[0];
        }
        adapter.notifyDataSetChanged();
        // Clears pressed-state drawables left over from the tapped row, then scrolls the new
        // listing back to its top.
        android.support.v4.view.ViewCompat.jumpDrawablesToCurrentState(listView);
        listView.setScrollPosition(new ScrollPosition(0, 0));
        listView.awakenScrollBars();
    }

    @Override
    public Dialog onCreateDialog(final BaseActivity activity, Bundle savedInstanceState) {
        View view = activity.getLayoutInflater().inflate(R.layout.chooser, null);
        pathButton = (Button) view.findViewById(R.id.pathButton);
        pathButton.setSingleLine(ClientApplication.getInstance().getSettings().isTruncateLongPaths());
        FileUtils.setLongClickMenu(pathButton, R.string.path);
        pathButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the user type a path; onInput closes the input dialog, switches currentPath
                // and relists.
                getSession().addDialog(new InputDialog(null, null, currentPath, activity.getString(R.string.path), activity.getString(R.string.continue_), new InputDialog.InputCallback() {
                    @Override
                    public void onInput(InputDialog dialog) {
                        dialog.dismiss();
                        currentPath = dialog.getInputText();
                        refreshList();
                    }

                    @Override
                    public boolean isValid(InputDialog dialog) {
                        String path = dialog.getInputText();
                        // Unchanged text is rejected along with invalid paths, so confirming never
                        // just reloads the folder already shown.
                        return !path.equals(currentPath) && FileUtils.isValidPath(path);
                    }
                }));
            }
        });
        parentButton = (ImageButton) view.findViewById(R.id.parentFolderButton);
        parentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent is taken from the path shown on the button, which refreshList keeps
                // equal to currentPath.
                currentPath = FileUtils.getParentPath(pathButton.getText().toString());
                refreshList();
            }
        });
        FileUtils.setLongClickMenu(parentButton, R.string.parent_folder);

        listView = (BrowserListView) view.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String current = pathButton.getText().toString();
                FtpEntry entry = entries[position];
                // In FILE mode a tapped folder is entered and a tapped file ends the dialog. In
                // FOLDER mode the filter lists only directories, so a tap always enters the entry.
                if (mode.equals(FileChooser.Mode.FILE)) {
                    if (entry.isDirectory()) {
                        currentPath = FileUtils.joinPath(current, entry.getName());
                        refreshList();
                    } else {
                        getDialog().dismiss();
                        FileChooser.this.callback.pick(FileUtils.joinPath(current, entry.getName()));
                    }
                } else {
                    currentPath = FileUtils.joinPath(current, entry.getName());
                    refreshList();
                }
            }

        });

        // The first listing loads before the dialog is built, which is why pathButton,
        // parentButton and listView must be assigned above.
        refreshList();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setTitle(mode.equals(FileChooser.Mode.FILE) ? R.string.choose_file : R.string.choose_folder);
        builder.setView(view);
        // Cancel closes the dialog without calling the callback.
        builder.setNegativeButton(R.string.cancel, null);
        // Only FOLDER mode gets a Choose button, and it reports the folder being shown, not a
        // tapped entry.
        if (mode.equals(FileChooser.Mode.FOLDER)) {
            builder.setPositiveButton(R.string.choose, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getDialog().dismiss();
                    callback.pick(currentPath);
                }
            });
        }

        return builder.create();
    }

}
