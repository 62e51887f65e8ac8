package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;

import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;

/** Launches MainActivity on the Local tab, opened on a folder under Robolectric's external storage. */
final class LocalTestSupport {
	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final LocalBrowserFragment local;
	final File root;

	/** Creates root (under external storage) before the launch; setup may fill it first. */
	static File root() {
		// A fixed folder name, so each test in one run writes to the same place under external
		// storage.
		File root = new File(Environment.getExternalStorageDirectory(), "localtest");
		// The result of mkdirs is ignored: it is false when the folder already exists, and the
		// folder is reused then.
		root.mkdirs();
		return root;
	}

	static File write(File dir, String name, String text) throws Exception {
		return TestHost.write(new File(dir, name), text);
	}

	LocalTestSupport(File root) {
		this.root = root;
		controller = mainController(null);
		activity = controller.get();
		// The Local tab is index 1. The idle lets the tab switch finish before the fragment is
		// opened on root.
		activity.selectTab(1);
		idle();
		local = openLocal(activity, root);
	}

	/** Waits until the Local tab has no background work running. */
	void waitIdle() {
		TestHost.waitIdle(local);
	}

	/** Waits until no dialog shows and the tab is idle (paste, delete, size run behind a progress dialog). */
	void waitDone() {
		// A paste, delete or size can still be finishing after its dialog closes, so the busy
		// check must also clear.
		waitUntil(() -> !dialogShowing() && !local.checkBusy(false));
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
		// The position also serves as the row id. No row view is passed, so the click goes
		// straight to the list's listener.
		list().performItemClick(null, pos, pos);
		idle();
	}

	/** Long-presses a row (selects it, or extends a range when something is selected). */
	void longPress(String name) {
		int pos = position(name);
		// The listener is called directly, so this throws if the list has none set.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, pos, pos);
		idle();
	}

	/** The row's icon view (tap toggles the selection, long press previews). */
	View icon(String name) {
		int pos = position(name);
		// The adapter builds a fresh row here, not the one on screen, so changing it has no effect
		// on the list.
		View row = local.getAdapter().getView(pos, null, list());
		return row.findViewById(R.id.image_view);
	}

	Menu menu() {
		return optionsMenu(activity);
	}

	/** Clicks a menu item of the Local tab if its menu shows it. */
	boolean click(int itemId) {
		return clickMenu(activity, itemId);
	}
}
