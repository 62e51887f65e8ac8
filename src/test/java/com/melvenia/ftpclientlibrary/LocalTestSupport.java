package com.melvenia.ftpclientlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** Launches MainActivity on the Local tab, opened on a folder under Robolectric's external storage. */
final class LocalTestSupport {
	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final LocalBrowserFragment local;
	final File root;

	interface Check {
		boolean ok();
	}

	/** Creates root (under external storage) before the launch; setup may fill it first. */
	static File root() {
		File root = new File(Environment.getExternalStorageDirectory(), "localtest");
		root.mkdirs();
		return root;
	}

	static File write(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
		return file;
	}

	LocalTestSupport(File root) {
		this.root = root;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		activity.selectTab(1);
		idle();
		LocalBrowserFragment found = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof LocalBrowserFragment) {
				found = (LocalBrowserFragment) f;
			}
		}
		local = found;
		waitIdle();
		local.navigateTo(root.getAbsolutePath());
		waitIdle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitUntil(Check check) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (check.ok()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the Local tab has no background work running. */
	void waitIdle() {
		waitUntil(new Check() { public boolean ok() { return !local.checkBusy(false); } });
	}

	/** Waits until no dialog shows and the tab is idle (paste, delete, size run behind a progress dialog). */
	void waitDone() {
		waitUntil(new Check() { public boolean ok() {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing()) {
					return false;
				}
			}
			return !local.checkBusy(false); } });
	}

	ListView list() {
		return (ListView) local.getView().findViewById(R.id.list_view);
	}

	/** Names as the list shows them. */
	ArrayList<String> shown() {
		ArrayList<String> names = new ArrayList<>();
		for (FtpEntry entry : local.getAdapter().getDisplayedItems()) {
			names.add(entry.getName());
		}
		return names;
	}

	int position(String name) {
		return local.getAdapter().indexOfName(name);
	}

	/** Taps a row, as the user does. */
	void tap(String name) {
		int pos = position(name);
		list().performItemClick(null, pos, pos);
		idle();
	}

	/** Long-presses a row (selects it, or extends a range when something is selected). */
	void longPress(String name) {
		int pos = position(name);
		list().getOnItemLongClickListener().onItemLongClick(list(), null, pos, pos);
		idle();
	}

	/** The row's icon view (tap toggles the selection, long press previews). */
	View icon(String name) {
		int pos = position(name);
		View row = local.getAdapter().getView(pos, null, list());
		return row.findViewById(R.id.image_view);
	}

	Menu menu() {
		Menu menu = new android.support.v7.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Clicks a menu item of the Local tab if its menu shows it. */
	boolean click(int itemId) {
		MenuItem item = menu().findItem(itemId);
		if (item == null || !item.isVisible()) {
			return false;
		}
		activity.onOptionsItemSelected(item);
		idle();
		return true;
	}

	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Waits for a shown dialog other than previous. */
	static Dialog waitDialog(final Dialog previous) {
		waitUntil(new Check() { public boolean ok() { Dialog d = dialog(); return d != null && d != previous; } });
		return dialog();
	}

	static void press(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		idle();
	}
}
