/*
 * Shows the session log as a list of formatted rows. Entries reach onLogEntry and are appended to
 * the adapter through runOnActivity; when file logging is on they also go to the tracker. The
 * clear and share menu items are hidden while the list is empty, so each change to the entries
 * refreshes the menu. Entries are saved under "items" and restored when the view is recreated.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A fragment for displaying messages to the user.
 *
 */
public final class LogFragment extends ProgressFragment implements LogListener {

	/**
	 * Created in onCreate and kept across view recreation; its list may be swapped wholesale by
	 * setEntries.
	 */
	private LogAdapter adapter;
	private LogFormatter formatter;
	
	/**
	 * Rows update through notifyDataSetChanged, so only the menu, whose items depend on isEmpty,
	 * needs refreshing.
	 */
	private void refreshView() {
		refreshOptionsMenu();
	}
	
	private void clearLog() {
		adapter.clear();
		refreshView();
	}
	
	private void shareLog() {
		final String text = adapter.buildText();
		try {
			// Logs under 10000 characters are shared inline as EXTRA_TEXT; longer ones are written
			// to log.txt in the cache directory and shared as a FileProvider URI with read access
			// granted.
			if (text.length() < 10000) {
				Intent intent = new Intent(Intent.ACTION_SEND)
					.putExtra(Intent.EXTRA_TEXT, text)
					.setType("text/plain");

				startActivity(intent);
			} else {
				final String filename = FileUtils.joinPath(FileUtils.getDefaultCacheDir(), "log.txt");
				final FileOutputStream stream = new FileOutputStream(filename);
				final byte[] buffer = text.getBytes();
				stream.write(buffer, 0, buffer.length);
				stream.close();
				
				Intent intent = new Intent(Intent.ACTION_SEND)
					.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ClientApplication.getInstance(),
						IntentKeys.fileProviderAuthority, new File(filename)))
					.setType("text/plain")
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				startActivity(intent);
			}
		} catch (ActivityNotFoundException|IOException e) {
			// A failed write and a missing share target both show the same toast.
			FileUtils.showToastRes(R.string.activity_not_found, Toast.LENGTH_LONG);
		}
	}
	
	public boolean isEmpty() {
		return (adapter.getCount() == 0);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		
		View view = inflater.inflate(R.layout.log, container, false);
		ListView list = (ListView)view.findViewById(R.id.list_view);
		
		View firstView = inflater.inflate(R.layout.large_padding, null);
		View lastView = inflater.inflate(R.layout.large_padding, null);

		list.addHeaderView(firstView, null, false);
		list.addFooterView(lastView, null, false);

		setEmptyText(list, R.string.empty);
		list.setAdapter(adapter);
		
		if (savedInstanceState != null) {
			// Restores the list saved by onSaveInstanceState, replacing whatever the adapter held.
			adapter.setEntries(savedInstanceState.<LogEntry>getParcelableArrayList("items"));
		}
		
		registerWithMainActivity();
		
		return view;
	}
	
	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		
		// The formatter reads its colours from the activity theme, so it is made on attach, before
		// any row is drawn.
		formatter = new LogFormatter((Activity)context);
	}
	
	@Override
	public void onLogEntry(final LogEntry entry) {
		// A session marker is dropped while the log is empty, so the list never opens with a bare
		// divider.
		if (entry.getType().equals(LogEntry.Type.NEW_SESSION) && isEmpty()) {
			return;
		}

		// The adapter and menu are updated inside runOnActivity rather than directly in this call.
		runOnActivity(new Runnable() {
			@Override
			public void run() {
				adapter.add(entry);
				refreshView();
			}
		}, false);
		
		// While logging to file, every entry is also written to the tracker with prefix "F>".
		if (ClientApplication.getInstance().getSettings().isLogToFile()) {
			ClientApplication.getInstance().getTracker().writeEntry("F>", entry);
		}
	}

	@Override
	protected int getTabTitleResource() {
		return R.string.log;
	}

	@Override
	public void onPageSelected(final int itemId) {
		if (itemId == R.id.log_clear_item) {
			clearLog();
		} else if (itemId == R.id.log_share_item) {
			shareLog();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		adapter = new LogAdapter();
	}
	
	@Override
	public void populateMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.log, menu);
		// Clear and share are hidden while there are no entries, so neither can be picked from the
		// menu on an empty log.
		if (isEmpty()) {
			menu.findItem(R.id.log_clear_item).setVisible(false);
			menu.findItem(R.id.log_share_item).setVisible(false);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putParcelableArrayList("items", adapter.getEntries());
	}

	private class LogAdapter extends BaseAdapter {

		ArrayList<LogEntry> entries = new ArrayList<LogEntry>();

		void clear() {
			entries.clear();
			notifyDataSetChanged();
		}

		void add(final LogEntry item) {
			entries.add(item);
			notifyDataSetChanged();
		}

		void setEntries(final ArrayList<LogEntry> entries) {
			this.entries = entries;
			notifyDataSetChanged();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// No row is clickable as an item; links inside the text still respond through the
			// LinkMovementMethod set in getView.
			return false;
		}

		String buildText() {
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < entries.size(); i++) {
				// Each entry ends in a newline; a null message, as on session markers, gives an
				// empty line.
				if (entries.get(i).getMessage() != null) {
					s.append(entries.get(i).getMessage().trim());
				}
				s.append("\n");
			}
			return s.toString();
		}

		ArrayList<LogEntry> getEntries() {
			return entries;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(final int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final LogEntry entry = entries.get(position);

			if (convertView == null) {
				// The movement method is set once when a row view is inflated and is kept as the
				// view is reused.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.log_item, parent, false);
				((TextView)convertView.findViewById(R.id.text_view)).setMovementMethod(LinkMovementMethod.getInstance());
			}
			
			final TextView textView = (TextView)convertView.findViewById(R.id.text_view);
			final View divider = convertView.findViewById(R.id.divider);

			// A reused view may have shown either kind of entry, so the visibility of both the
			// text and the divider is set on each bind.
			if (entry.getType().equals(LogEntry.Type.NEW_SESSION)) {
				textView.setVisibility(View.GONE);
				divider.setVisibility(View.VISIBLE);
			} else {
				textView.setText(formatter.formatEntry(entry));
				textView.setVisibility(View.VISIBLE);
				// GENERAL and DEBUG use the default typeface; COMMAND, REPLY and DEBUG_RAW are
				// monospace.
				textView.setTypeface(entry.getType().equals(LogEntry.Type.GENERAL) || entry.getType().equals(LogEntry.Type.DEBUG) ? Typeface.DEFAULT : Typeface.MONOSPACE);
				divider.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public boolean isEnabled(final int position) {
			return false;
		}
	}
}
