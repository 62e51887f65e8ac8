/*
 * Shows a queued transfer's server, source and target folders and its log entries, with a Share
 * button that sends the log as plain text and a Close button. The entries are copied when the
 * dialog is constructed, so log lines added later do not appear. The title reads download or
 * upload according to the item's type.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

final class TransferInfoDialog extends BaseDialogFragment {

	private final String server;
	private final String sourceFolder;
	private final String targetFolder;
	private final List<LogEntry> entries;
	private LogFormatter formatter;
	private final TransferQueue.RemoteSource type;

	TransferInfoDialog(TransferQueue.QueueItem item) {
		type = item.getType();
		server = FileUtils.describeConnection(item.getSite());
		sourceFolder = item.getHost();
		targetFolder = item.getPath();
		// Copies the entries into a list owned by the dialog, which the adapter and the share text
		// read.
		entries = new ArrayList<>(item.getLogEntries());
	}

	/**
	 * Joins trimmed messages with one line each; a null message gives an empty line. For example,
	 * [" a ", null] yields "a\n\n".
	 */
	private String buildLogText() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).getMessage() != null) {
				builder.append(entries.get(i).getMessage().trim());
			}
			builder.append("\n");
		}
		return builder.toString();
	}

	@Override
	public Dialog onCreateDialog(final BaseActivity activity, Bundle savedInstanceState) {
		formatter = new LogFormatter(activity);
		View view = activity.getLayoutInflater().inflate(R.layout.transfer_info, null);
		((TextView) view.findViewById(R.id.server_text_view)).setText(server);
		((TextView) view.findViewById(R.id.source_folder_text_view)).setText(sourceFolder);
		((TextView) view.findViewById(R.id.target_folder_text_view)).setText(targetFolder);
		ListView listView = (ListView) view.findViewById(R.id.list_view);
		FileUtils.setEmptyText(activity, listView, R.string.no_messages_logged);
		// Rows reuse recycled views, and LinkMovementMethod makes links in the formatted text
		// clickable; isEnabled returns false, so rows cannot be selected.
		listView.setAdapter(new BaseAdapter() {
			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = activity.getLayoutInflater().inflate(R.layout.transfer_info_item, null);
					((TextView) view).setMovementMethod(LinkMovementMethod.getInstance());
				}
				((TextView) view).setText(formatter.formatEntry(entries.get(position)));
				return view;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				return entries.size();
			}

			@Override
			public boolean isEnabled(int position) {
				return false;
			}
		});
		android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog(activity) {
			@Override
			public void onStart() {
				// Buttons exist only once the dialog is built, so Share is wired here. Setting the
				// listener on the button itself replaces the default handler, so the dialog stays
				// open after sharing; with no entries the button is disabled.
				Button shareButton = getButton(BUTTON_NEUTRAL);
				if (entries.size() == 0) {
					shareButton.setEnabled(false);
				} else {
					shareButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								getBaseActivity().startActivity(new Intent(Intent.ACTION_SEND)
									.putExtra(Intent.EXTRA_TEXT, buildLogText())
									.setType("text/plain"));
							} catch (ActivityNotFoundException ex) {
								FileUtils.showToastRes(R.string.activity_not_found, Toast.LENGTH_LONG);
							}
						}
					});
				}
			}
		};
		alertDialog.setTitle(type.equals(TransferQueue.RemoteSource.DOWNLOAD) ? R.string.download_n : R.string.upload_n);
		alertDialog.setView(view);
		// The no-op listener makes AlertDialog create the Share button, and onStart then attaches
		// its real handler.
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, FileUtils.getResString(R.string.share), IntentKeys.noopClickListener);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, FileUtils.getResString(R.string.close), IntentKeys.noopClickListener);
		return alertDialog;
	}

}
