/*
 * Base for the main screen's pager tabs. A busy counter drives the progress bar, status messages
 * go to the log tab, and system notifications are posted only while the main activity is absent or
 * stopped. A one-shot latch lets a worker thread block until the UI releases it. Tabs find each
 * other through the tags the pager adapter gives its fragments.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import java.util.concurrent.CountDownLatch;

public abstract class ProgressFragment extends BaseMainFragment {

	/**
	 * At most one latch exists at a time; acquireLatch creates it and waitForLatch clears it.
	 */
	private CountDownLatch latch;

	private View progressBar;
	private int busyCount;

	protected abstract int getTabTitleResource();

	public abstract void onPageSelected(int position);

	public abstract void populateMenu(Menu menu, MenuInflater inflater);

	/**
	 * Looks the tab up by the "android:switcher:<pager id>:<position>" tag and returns null if
	 * there is no fragment manager. The cast is unchecked, so the caller's type must match the tab
	 * at that position.
	 */
	protected <T extends ProgressFragment> T getTab(int position) {
		android.support.v4.app.FragmentManager childFragmentManager = getFragmentManager();
		return childFragmentManager == null ? null : (T) childFragmentManager.findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + position);
	}

	private void onLogEntry(LogEntry entry) {
		// The tab at position 4 is cast to LogFragment, and the entry is dropped if that tab has
		// not been created.
		LogFragment fragment = getTab(4);
		if (fragment != null) {
			fragment.onLogEntry(entry);
		}
	}

	@SuppressLint("InlinedApi")
	private void postNotification(String title, String content, Float progress, boolean warning, long date, boolean persistent) {
		MainActivity activity = getMainActivity();
		// Notifications are posted only when the activity is gone or stopped.
		if (activity == null || activity.isStopped()) {
			ClientApplication.getInstance().getNotificationHelper().showNotification(R.drawable.ic_stat_notify, new Intent(ClientApplication.getInstance(), MainActivity.class), null, title, content, progress,
				warning, date, persistent);
		}
	}

	public void showStatus(int resId, Object... args) {
		logMessage(LogEntry.Type.GENERAL, resId, args);
	}

	public void showError(int resId) {
		postNotification(FileUtils.getResString(resId), null, null, true, System.currentTimeMillis(), false);
	}

	public void showNotification(String title, String content, Float progress, long time) {
		postNotification(title, content, progress, false, time, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		progressBar = view.findViewById(R.id.progress_bar);
		// Restores the progress bar when the view is recreated while work is still running.
		if (busyCount > 0) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	public void onEvent(MainActivity activity, AppSettings settings) {
	}

	public void logMessage(LogEntry.Type type, int resId, Object... args) {
		onLogEntry(new LogEntry(type, FileUtils.getString2(resId, args)));
	}

	/**
	 * Throws if a latch is still outstanding, so each acquire must be followed by waitForLatch
	 * before the next one.
	 */
	public void acquireLatch() {
		if (latch != null) {
			throw new RuntimeException();
		}
		latch = new CountDownLatch(1);
	}

	/**
	 * Counts down, so the waiter resumes (it clears the latch, allowing a new acquire); calling it
	 * twice is harmless.
	 */
	public void releaseLatch() {
		if (latch != null) {
			latch.countDown();
		}
	}

	/**
	 * Requires a prior acquireLatch. It blocks the calling thread until releaseLatch, and an
	 * interrupt becomes a RuntimeException.
	 */
	public void waitForLatch() {
		try {
			latch.await();
			latch = null;
		} catch(InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	public boolean confirmLeave() {
		MainActivity activity = getMainActivity();
		// Leaving is allowed only while the activity exists and shows this fragment.
		return activity == null ? false : activity.isCurrentFragment(this);
	}

	public void setBusy(boolean busy) {
		// Overlapping operations nest: 0→1 shows the bar, 1→2 and 2→1 change nothing, and 1→0
		// hides it. Going below zero throws.
		if (busy) {
			busyCount++;
		} else {
			busyCount--;
			if (busyCount < 0) {
				throw new RuntimeException();
			}
		}
		if (progressBar != null) {
			if (busyCount == 1) {
				progressBar.setVisibility(View.VISIBLE);
			} else if (busyCount == 0) {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	public boolean checkBusy(boolean showMessage) {
		boolean busy = busyCount > 0;
		if (busy && showMessage) {
			showBusyMessage();
		}
		return busy;
	}

	public void showBusyMessage() {
		MainActivity activity = getMainActivity();
		if (activity != null) {
			String tabTitle = FileUtils.getResString(getTabTitleResource());
			String message = FileUtils.getString2(R.string.tab_busy_s, tabTitle);
			activity.showMessage(message, Snackbar.LENGTH_SHORT);
		}
	}

	public void showInputNeeded() {
		showError(R.string.input_needed);
	}

	public void refreshOptionsMenu() {
		MainActivity activity = getMainActivity();
		if (activity != null) {
			activity.refreshOptionsMenu();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releasing on destroy wakes a waiter that would otherwise block forever.
		releaseLatch();
	}

}
