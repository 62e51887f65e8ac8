package com.melvenia.ftpclientpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvenia.ftpclientlibrary.BaseActivity;
import com.melvenia.ftpclientlibrary.BaseDialogFragment;
import com.melvenia.ftpclientlibrary.CryptoUtil;
import com.melvenia.ftpclientlibrary.FileUtils;
import com.melvenia.ftpclientlibrary.IntentKeys;
import com.melvenia.ftpclientlibrary.NamedData;

/**
 * Dialog that lists each file name with its checksum in hex; the share button sends the same list
 * to another app as plain text.
 */
final class ChecksumDialog extends BaseDialogFragment {

	private final String title;
	private final NamedData[] files;

	/**
	 * Constructor.
	 *
	 * @param files array of files and checksums.
	 * @param title dialog title.
	 */

	ChecksumDialog(final NamedData[] files, final String title) {
		this.files = files;
		this.title = title;
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(BaseActivity activity, Bundle savedInstanceState) {
		// inflate the dialog's custom view from xml
		View view = getBaseActivity().getLayoutInflater().inflate(R.layout.checksum, null, false);

		// handle the list of checksums
		ListView listView = (ListView) view.findViewById(R.id.list_view);
		// Rows are built straight from files[i], so the adapter keeps no item objects of its own.
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// Reports no rows once the fragment is detached, because getView needs the
				// activity to inflate a row.
				if(ChecksumDialog.this.getBaseActivity() == null)
					return 0;
				else
					return files.length;
			}

			@Override
			public Object getItem(int i) {
				// Not used by this list; getView reads the array directly.
				return null;
			}

			@Override
			public long getItemId(int i) {
				return 0;
			}

			@Override
			public View getView(int i, View convertView, ViewGroup parent) {
				// get file info
				NamedData file = files[i];

				// inflate the file entry view (reuse if possible)
				if(convertView == null)
					convertView = getBaseActivity().getLayoutInflater().inflate(R.layout.checksum_data, null, false);

				// fill in file data
				((TextView) convertView.findViewById(R.id.filename)).setText(file.name);
				((TextView) convertView.findViewById(R.id.checksum)).setText(CryptoUtil.toHexWithSeparator(file.content, " "));

				return convertView;
			}
		});

		// the dialog will dismiss itself when a button is clicked, so override the old handler
		AlertDialog dialog = new AlertDialog(getBaseActivity()) {
			@Override
			public void onStart() {
				// The listener is replaced in onStart because the buttons exist only once the
				// dialog is shown; clicking Share then sends the text without the default dismiss.
				getButton(BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// share the file list and checksums to another app
						String text = "";
						// One line per file: the digest in hex without separators, a space, then
						// the name, e.g. "0a1b report.txt\n".
						for(NamedData file : files)
							text = text + CryptoUtil.toHexWithSeparator(file.content, "") + " " + file.name + "\n";

						try {
							getBaseActivity().startActivity(new Intent(Intent.ACTION_SEND).
									putExtra(Intent.EXTRA_TEXT, text).setType("text/plain"));
						}
						catch(ActivityNotFoundException e) {
							// Shown when no installed app accepts ACTION_SEND.
							FileUtils.showToastRes(R.string.activity_not_found, Toast.LENGTH_LONG);
						}
					}
				});
			}
		};

		// add dialog components and title
		dialog.setTitle(title);
		dialog.setView(view);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, FileUtils.getResString(R.string.close), IntentKeys.noopClickListener);
		// Both listeners do nothing here; Share gets its real handler in onStart.
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, FileUtils.getResString(R.string.share), IntentKeys.noopClickListener);

		return dialog;
	}
}
