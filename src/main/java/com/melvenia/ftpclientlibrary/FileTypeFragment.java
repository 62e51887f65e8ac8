/*
 * Lists and edits the mapping from file extensions to content types kept in the application store,
 * with a multi-selection mode for deleting or editing entries. onCreate loads the map into a
 * sorted TreeMap and creates an empty selection set, and the adapter reads both to draw rows by
 * position, marking selected rows as activated. Dialog callbacks write to the store first and
 * change the in-memory map only when the store reports success; they then refresh the list and ask
 * the transfer manager to reload. Whether anything is selected decides both what a tap does and
 * which options menu is inflated, so each selection change also invalidates the options menu.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

final public class FileTypeFragment extends AppFragment {
    /**
     * Extension to content type, kept in key order; list positions follow this order.
     */
    private TreeMap<String, String> fileTypes;
    /**
     * Keys of the selected rows; when it is empty the fragment is not in selection mode.
     */
    private HashSet<String> selectedKeys;

    private void confirmDeleteSelected() {
        showDialog(new MessageDialog(
                null,
                selectedKeys.size() == 1 ? getString(R.string.confirm_delete_selected_item) : FileUtils.getString2(R.string.confirm_delete_selected_items_d, selectedKeys.size()),
                null,
                getString(R.string.delete),
                getString(R.string.cancel),
                null,
                new MessageDialog.ChoiceListener() {
                    @Override
                    public void onChoose(int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // All deletions share one store transaction, and the finally block
                            // ends it even if a delete throws. The loop removes from fileTypes,
                            // not from selectedKeys, so iterating the selection while deleting is
                            // allowed. A key whose delete returns false stays in the map.
                            ClientApplication.getInstance().getStore().beginTransaction();
                            try {
                                for (String key : selectedKeys) {
                                    if (ClientApplication.getInstance().getStore().deleteFileType(key)) {
                                        fileTypes.remove(key);
                                    }
                                }
                                ClientApplication.getInstance().getStore().setTransactionSuccessful();
                            } finally {
                                ClientApplication.getInstance().getStore().endTransaction();
                            }
                            // Clearing the selection also invalidates the options menu, which
                            // switches it back from the context menu.
                            resetSelection();
                            ClientApplication.getInstance().getTransferManager().reload();
                        }
                    }
                }
        ));
    }

    private void editSelected() {
        // Takes an arbitrary element of the set. The edit menu item is shown only when exactly one
        // key is selected, so that element is the single selection.
        showEditDialog((String) selectedKeys.toArray()[0]);
    }

    private void showNewDialog() {
        // The editor starts with an empty extension and content type. isExtensionAvailable rejects
        // any extension already in the map and shows a message instead.
        showDialog(new FileTypeEditorDialog("", "", new FileTypeEditorDialog.Listener() {
            @Override
            public void save(String extension, String contentType) {
                ClientApplication.getInstance().getStore().beginTransaction();
                boolean succeeded;
                try {
                    succeeded = ClientApplication.getInstance().getStore().insertFileType(extension, contentType);
                    ClientApplication.getInstance().getStore().setTransactionSuccessful();
                } finally {
                    ClientApplication.getInstance().getStore().endTransaction();
                }
                // The map is touched only after the transaction has ended and only if the insert
                // succeeded, so a failed insert leaves the list unchanged.
                if (succeeded) {
                    fileTypes.put(extension, contentType);
                    resetSelection();
                    ClientApplication.getInstance().getTransferManager().reload();
                }
            }

            @Override
            public boolean isExtensionAvailable(String extension) {
                boolean available = true;
                if (fileTypes.containsKey(extension)) {
                    available = false;
                    showDialog(new MessageDialog(R.string.extension_already_defined));
                }
                return available;
            }
        }));
    }
    
    private void resetSelection() {
        // With a selection, clearing it requires a full refresh that also invalidates the options
        // menu. With none, only the rows need redrawing after the map changed.
        if (selectedKeys.size() > 0) {
            selectedKeys.clear();
            refreshUi();
        } else {
            adapter.notifyDataSetChanged();
        }
    }
    
    private void refreshUi() {
        adapter.notifyDataSetChanged();
        getActivity().invalidateOptionsMenu();
    }

    private void showEditDialog(String extension) {
        final String contentType = fileTypes.get(extension);
        showDialog(new FileTypeEditorDialog(extension, contentType, new FileTypeEditorDialog.Listener() {
            @Override
            public void save(String extension, String newContentType) {
                // The extension cannot change while editing, so isExtensionAvailable always allows
                // it and only the content type is updated. put then replaces the value stored
                // under the existing key.
                if (ClientApplication.getInstance().getStore().updateFileTypeMime(extension, newContentType)) {
                    fileTypes.put(extension, newContentType);
                    resetSelection();
                    ClientApplication.getInstance().getTransferManager().reload();
                }
            }

            @Override
            public boolean isExtensionAvailable(String extension) {
                return true;
            }
        }));
    }
    public boolean hasSelection() {
        return adapter.hasSelection();
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when the back press was consumed by leaving selection mode.
        boolean handled = false;
        if (hasSelection()) {
            selectedKeys.clear();
            refreshUi();
            handled = true;
        }
        return handled;
    }

    public void confirmLoadDefaults() {
        showDialog(new MessageDialog(
                null,
                getString(R.string.confirm_load_default_file_types),
                null,
                getString(R.string.load),
                getString(R.string.cancel),
                null,
                new MessageDialog.ChoiceListener() {
                    @Override
                    public void onChoose(int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ClientApplication.getInstance().getStore().resetFileTypes();
                            // The field is replaced with a fresh map from the store, so the rows
                            // are rebuilt from the reset defaults.
                            fileTypes = ClientApplication.getInstance().getStore().getFileTypes();
                            adapter.notifyDataSetChanged();
                            ClientApplication.getInstance().getTransferManager().reload();
                        }
                    }
                }
        ));
    }

    /**
     * Created in onCreateView, so hasSelection and inflateOptionsMenu rely on the view having been
     * created first.
     */
    private FileTypeAdapter adapter;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_type_fragment, null);
        ListView listView = (ListView)view.findViewById(R.id.list_view);
        adapter = new FileTypeAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode a tap toggles the row; otherwise it opens the editor for that
                // extension.
                if (adapter.hasSelection()) {
                    adapter.toggleSelection(adapter.getKeyAt(position));
                } else {
                    showEditDialog(adapter.getKeyAt(position));
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String key = adapter.getEntry(position).getKey();
                // A long press starts selection mode with that row. If a selection already exists,
                // it passes all keys, the selection and the pressed key to
                // FileUtils.syncCollectionMembership.
                if (adapter.hasSelection()) {
                    adapter.syncSelection(key);
                } else {
                    adapter.select(key);
                }
                return true;
            }
        });
        // Invalidates the options menu so it matches the selection state once the view exists.
        refreshUi();
        return view;
    }
    
    private class FileTypeAdapter extends BaseAdapter {
        public Map.Entry<String, String> getEntry(int position) {
            // Builds an array of every entry on each call and indexes into it, so each lookup is
            // linear in the map size. For example, with keys jpg, png and txt, position 1 yields
            // png.
            return (Map.Entry)(fileTypes.entrySet().toArray())[position];
        }

        void toggleSelection(String key) {
            if (selectedKeys.contains(key)) {
                selectedKeys.remove(key);
            } else {
                selectedKeys.add(key);
            }
            refreshUi();
        }

        boolean hasSelection() {
            return selectedKeys.size() > 0;
        }

        String getKeyAt(int position) {
            return getEntry(position).getKey();
        }
        void select(String key) {
            if (!selectedKeys.contains(key)) {
                selectedKeys.add(key);
                refreshUi();
            }
        }
        boolean isSingleSelected() {
            return selectedKeys.size() == 1;
        }
        void syncSelection(String key) {
            FileUtils.syncCollectionMembership(fileTypes.keySet(), selectedKeys, key);
            refreshUi();
        }

        @Override
        public int getCount() {
            return fileTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.file_type_item, null);
                ((ImageView)convertView.findViewById(R.id.image_view)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String key = (String)view.getTag();
                        FileTypeAdapter.this.toggleSelection(key);
                    }
                });
            }
            Map.Entry<String, String> entry = getEntry(position);
            String extension = entry.getKey();

            String fileName;
            // The empty extension is shown with the no-extension label and passed to the icon
            // lookup as "noextension". Any other extension becomes a name such as ".pdf" for that
            // lookup.
            if (extension.equals("")) {
                extension = getString(R.string.no_extension);
                fileName = "noextension";
            } else {
                fileName = "." + extension;
            }
            String contentType = entry.getValue();
            ((TextView)convertView.findViewById(R.id.name_text_view)).setText(extension);
            ((TextView)convertView.findViewById(R.id.info_text_view)).setText(contentType);
            ImageView imageView = ((ImageView)convertView.findViewById(R.id.image_view));
            Drawable icon = FileUtils.getIconForFile(getActivity(), fileName, contentType);
            // Falls back to the theme's generic file icon when no icon matches the name and
            // content type.
            imageView.setImageDrawable(icon != null ? icon : FileUtils.getThemeDrawable(getActivity(), R.attr.fileIcon));
            // The tag holds the raw key, not the display label, so toggling the empty-extension
            // row still matches its key in the set.
            String key = entry.getKey();
            imageView.setTag(key);
            convertView.setActivated(selectedKeys.contains(key));
            return convertView;
        }
    }

    public void handleMenuItem(int itemId) {
        if (itemId == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (itemId == R.id.ft_new_item) {
            showNewDialog();
        } else if (itemId == R.id.ft_load_defaults) {
            confirmLoadDefaults();
        } else if (itemId == R.id.ft_delete_item) {
            confirmDeleteSelected();
        } else if (itemId == R.id.ft_edit_item) {
            editSelected();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileTypes = ClientApplication.getInstance().getStore().getFileTypes();
        selectedKeys = new HashSet<String>();
    }
    
    public void inflateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (adapter.hasSelection()) {
            inflater.inflate(R.menu.file_types_context, menu);
            // In the context menu, edit appears only for a single selection, while delete stays
            // available for any number of selected keys.
            menu.findItem(R.id.ft_edit_item).setVisible(adapter.isSingleSelected());
        } else {
            inflater.inflate(R.menu.file_types, menu);
        }
    }

}
