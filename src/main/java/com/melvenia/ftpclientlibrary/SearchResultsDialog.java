/*
 * Shows search results as a background search reports them. Results are added in batches on the UI
 * thread, capped at 1000, and the positive button changes from Cancel to Canceling to Close. A
 * search thread calls addSearchResult for each match, and a true result tells it to stop; it then
 * calls onSearchComplete. During the search, pressing the button, pressing back or tapping a row
 * calls listener.onCancel. A tapped row is remembered and delivered through onItemSelected once
 * onSearchComplete runs.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

class SearchResultsDialog extends BaseDialogFragment {

	private final Listener listener;
	private final ArrayList<PathEntry> results;
	/**
	 * Holds items added from the search thread until the UI-thread flush moves them into results.
	 * It also serves as the lock for both lists.
	 */
	private final ArrayList<PathEntry> pendingResults;

	private BaseAdapter adapter;

	private PathEntry selectedItem;

	private ProgressBar progressBar;
	private TextView noMatchesView;
	private TextView limitReachedView;

	private boolean cancelRequested;
	private boolean searchComplete;
	private boolean limitReached;

	private static final int MAX_SEARCH_RESULT_COUNT = 1000;

	SearchResultsDialog(Listener listener) {
		this.listener = listener;
		results = new ArrayList<>();
		pendingResults = new ArrayList<>();
	}

	/**
	 * Touches views, so it must run on the UI thread. When neither flag is set, the button keeps
	 * its initial Cancel label.
	 */
	private void updateButtons() {
		if (limitReached) {
			limitReachedView.setVisibility(View.VISIBLE);
		}
		final Button button = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);

		if (searchComplete) {
			progressBar.setVisibility(View.GONE);
			if (results.size() == 0) {
				noMatchesView.setVisibility(View.VISIBLE);
			}
			button.setText(R.string.close);
			button.setEnabled(true);
		}
		else if (cancelRequested) {
			button.setText(R.string.canceling);
			button.setEnabled(false);
		}
	}

	@Override
	public Dialog onCreateDialog(final BaseActivity activity, Bundle arguments) {
		final View view = activity.getLayoutInflater().inflate(R.layout.search, null);
		final ListView listView = view.findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap during the search records the item and cancels. onSearchComplete then
				// dismisses the dialog and hands the item to the listener.
				selectedItem = results.get(position);
				if (searchComplete) {
					dismiss();
					listener.onItemSelected(selectedItem);
				}
				else {
					getDialog().cancel();
				}
			}
		});

		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return results.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			@SuppressLint("InflateParams")
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = activity.getLayoutInflater().inflate(R.layout.search_item, null);
				}
				// Read for every row, so a changed setting applies as soon as rows are rebound.
				boolean singleLine = ClientApplication.getInstance().getSettings().isTruncateLongPaths();

				PathEntry result = results.get(position);
				FtpEntry item = result.getEntry();

				ImageView imageView = view.findViewById(R.id.imageView);
				Drawable icon = FileUtils.getFileIcon(getBaseActivity(), item);
				imageView.setImageDrawable(icon);

				TextView nameTextView = view.findViewById(R.id.nameTextView);
				nameTextView.setText(item.getName());
				nameTextView.setSingleLine(singleLine);

				TextView directoryTextView = view.findViewById(R.id.directoryTextView);
				directoryTextView.setSingleLine(singleLine);
				directoryTextView.setText(result.getPath());

				TextView infoTextView = view.findViewById(R.id.infoTextView);
				String description = FileUtils.describeFileInfo(item);
				infoTextView.setText(description);

				return view;
			}
		};
		listView.setAdapter(adapter);

		progressBar = view.findViewById(R.id.progressBar);
		noMatchesView = view.findViewById(R.id.noMatchesTextView);
		limitReachedView = view.findViewById(R.id.limitReachedTextView);

		AlertDialog dialog = new AlertDialog(activity) {
			@Override
			public void cancel() {
				// Called by the positive button and by a back press. During the search it only
				// marks the cancel and notifies the listener; the dialog stays open until
				// onSearchComplete.
				if (searchComplete) {
					dismiss();
				}
				else {
					cancelRequested = true;
					updateButtons();
					listener.onCancel();
				}
			}

			@Override
			public void onStart() {
				updateButtons();
				// Replacing the button's click listener stops AlertDialog from dismissing
				// automatically, so a click goes through cancel() instead.
				getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancel();
					}
				});
			}
		};
		dialog.setTitle(R.string.search_results);
		dialog.setView(view);
		// The no-op listener only creates the button; its real behaviour is attached in onStart.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, FileUtils.getResString(R.string.cancel), IntentKeys.noopClickListener);
		return dialog;
	}

	/**
	 * Returns true once the cap is hit, without adding the item. For example, with 990 shown and
	 * 10 pending, the next call sees 1000 >= 1000, sets limitReached and shows the limit notice.
	 */
	boolean addSearchResult(AppFragment fragment, PathEntry item) {
		final Activity activity = getBaseActivity();

		synchronized (pendingResults) {
			if (results.size() + pendingResults.size() >= MAX_SEARCH_RESULT_COUNT) {
				limitReached = true;
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateButtons();
						}
					});
				}
				return true;
			}

			pendingResults.add(item);

			// the first pending result schedules a single batch flush to the adapter
			if (pendingResults.size() == 1) {
				fragment.runOnActivity(new Runnable() {
					@Override
					public void run() {
						synchronized (pendingResults) {
							// Items that arrive before this flush runs join the same batch. After
							// the clear, the next add schedules a new flush.
							results.addAll(pendingResults);
							pendingResults.clear();
						}
						adapter.notifyDataSetChanged();
					}
				}, false);
			}

			return false;
		}
	}

	void onSearchComplete() {
		// A cancelled search with no results just closes, and a tapped item is delivered now.
		// Otherwise the dialog stays open with a Close button.
		if (cancelRequested && results.size() == 0) {
			dismiss();
		}
		else if (selectedItem != null) {
			dismiss();
			listener.onItemSelected(selectedItem);
		}
		else {
			searchComplete = true;
			updateButtons();
		}
	}

	interface Listener {
		void onCancel();
		void onItemSelected(PathEntry item);
	}

}
