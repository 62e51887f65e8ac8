/*
 * Lets the user browse the local filesystem in a dialog and pick one file, whose full path is
 * handed to the listener. The path field holds the directory to show: loadDir lists it, sorts the
 * entries and refreshes the list. Tapping a folder or the up button changes path and calls loadDir
 * again, while tapping a file dismisses the dialog and reports the path. Click handlers join names
 * onto the text shown in dirTextView, so that text must always match path.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

/**
 * A dialog wrapper that asks a user to choose a file path to a local file.
 *
 * <p>Use the {@link OnFileChoiceListener} interface to get results.
 */
public final class FileChooserDialogWrapper extends DialogWrapper {
	public interface OnFileChoiceListener {
		void onFileChosen(String path);
	}
	private DirectoryItem[] items;
	private TextView dirTextView;
	private UpImageButton upButton;
	private BrowserListView listView;
	private OnFileChoiceListener listener;
	private String path;
	/**
	 * Reads the shared items array directly; getCount reports 0 while items is null, and getItemId
	 * is always 0 because rows are found by position.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return items != null ? items.length : 0;
		}
		@Override
		public Object getItem(int position) {
			return items[position];
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused as is; only a missing one is inflated, and both kinds get
			// their icon and name reset below.
			if(v == null) {
				v = getActivity().getLayoutInflater().inflate(R.layout.file_chooser_item, parent, false);
			}
			DirectoryItem dirItem = items[position];
			ImageView imageView = (ImageView) v.findViewById(R.id.image_view);
			imageView.setImageDrawable(Utils.getDirectoryItemDrawable(getActivity(), dirItem));
			TextView textView = (TextView) v.findViewById(R.id.text_view);
			textView.setText(dirItem.getName());
			return v;
		}
	};
	public FileChooserDialogWrapper(String initialPath, OnFileChoiceListener listener) {
		// A null path, or one Utils.isValidAbsolutePath rejects, falls back to the external
		// storage directory.
		this.path = initialPath == null || !Utils.isValidAbsolutePath(initialPath) ? Utils.getExternalStorageDirPath() : initialPath;
		this.listener = listener;
	}
	@Override
	@NonNull
	public Dialog onCreateDialog(Activity activity, Bundle savedInstanceState) {
		View view = activity.getLayoutInflater().inflate(R.layout.file_chooser, null);
		dirTextView = (TextView) view.findViewById(R.id.text_view);
		upButton = (UpImageButton) view.findViewById(R.id.up_button);
		upButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The parent is derived from the directory currently displayed, not from the path
				// field.
				path = Utils.extractPath(dirTextView.getText().toString());
				loadDir();
			}
		});
		Utils.setViewTooltip(activity, upButton, R.string.parent_folder);
		listView = (BrowserListView) view.findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String dirPath = dirTextView.getText().toString();
				DirectoryItem dirItem = items[position];
				if(dirItem.isDirectory()) {
					path = Utils.concatPaths(dirPath, dirItem.getName());
					loadDir();
				}
				else {
					// The dialog is dismissed before the listener runs, so the callback may safely
					// open other dialogs.
					getDialog().dismiss();
					listener.onFileChosen(Utils.concatPaths(dirPath, dirItem.getName()));
				}
			}
		});
		// Must run after dirTextView, upButton and listView are assigned, since loadDir uses all
		// three.
		loadDir();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.choose_file);
		builder.setView(view);
		// No listener is set, so this button only closes the dialog and nothing is reported.
		builder.setPositiveButton(R.string.cancel, null);
		return builder.create();
	}
	private void loadDir() {
		// Cleared first so the adapter reports no rows while the new listing is fetched.
		items = null;
		dirTextView.setText(path);
		// At the root "/" there is no parent, so the up button is disabled.
		upButton.setEnabled(!path.equals("/"));
		items = Utils.listDirectory(path, null);
		if(items != null) {
			Arrays.sort(items, new DirectorySorter());
		}
		else {
			// A null listing becomes an empty array, so the adapter and click handler see zero
			// entries rather than a null.
			items = new DirectoryItem[0];
		}
		adapter.notifyDataSetChanged();
		listView.setScrollPosition(new ScrollPosition(0, 0));
		listView.awakenScrollBars();
	}
}
