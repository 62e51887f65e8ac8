package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;

import android.app.Dialog;

import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;

/**
 * Launches MainActivity on the Local tab, opened on a folder made for the run, and drives its menu
 * and dialogs (dialogs and archive tests).
 */
public final class DialogsTestSupport {
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final LocalBrowserFragment local;
	public final File folder;

	public DialogsTestSupport(File folder) {
		this.folder = folder;
		controller = mainController(null);
		activity = controller.get();
		// Tab 1 is the Local tab.
		activity.selectTab(1);
		local = openLocal(activity, folder);
	}

	/** Reloads the listing and selects the named entries the way a long press then taps do. */
	public void select(String... names) {
		local.reload2();
		waitIdle(local);
		for (String name : names) {
			FtpEntry entry = local.getAdapter().findByName(name);
			// The first name starts selection as a long press does; later names toggle as taps do.
			if (!local.getAdapter().hasSelection()) {
				local.getAdapter().select(entry);
			} else {
				local.getAdapter().toggleSelection(entry);
			}
		}
	}

	/** Clicks a menu item of the current tab, if the tab's menu shows it. */
	public boolean clickMenu(int itemId) {
		return TestHost.clickMenu(activity, itemId);
	}

	/** Shows a dialog-producing action, then waits until the (progress) dialog that follows has gone. */
	public static Dialog waitUntilGone(final Dialog dialog) {
		waitUntil(() -> !dialog.isShowing());
		return dialog;
	}

	public static ArrayList<String> names(File dir) {
		ArrayList<String> list = new ArrayList<>();
		// list() gives null for a missing folder or a non-folder, which yields an empty list.
		String[] files = dir.list();
		if (files != null) {
			// File.list order is not defined, so the names are sorted to make comparisons
			// repeatable.
			java.util.Arrays.sort(files);
			for (String f : files) {
				list.add(f);
			}
		}
		return list;
	}
}
