package com.melvenia.ftpclientlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		activity.selectTab(1);
		LocalBrowserFragment found = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof LocalBrowserFragment) {
				found = (LocalBrowserFragment) f;
			}
		}
		local = found;
		waitUntil(new Check() { public boolean ok() { return !local.checkBusy(false); } });
		local.navigateTo(folder.getAbsolutePath());
		waitUntil(new Check() { public boolean ok() { return folder.getAbsolutePath().equals(local.getCurrentPath()) && !local.checkBusy(false); } });
	}

	public interface Check {
		boolean ok();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the check holds (background work posts to it). */
	public static void waitUntil(Check check) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (check.ok()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Reloads the listing and selects the named entries the way a long press then taps do. */
	public void select(String... names) {
		local.reload2();
		waitUntil(new Check() { public boolean ok() { return !local.checkBusy(false); } });
		for (String name : names) {
			FtpEntry entry = local.getAdapter().findByName(name);
			if (!local.getAdapter().hasSelection()) {
				local.getAdapter().select(entry);
			} else {
				local.getAdapter().toggleSelection(entry);
			}
		}
	}

	/** Clicks a menu item of the current tab, if the tab's menu shows it. */
	public boolean clickMenu(int itemId) {
		android.view.Menu menu = new android.support.v7.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		android.view.MenuItem item = menu.findItem(itemId);
		if (item == null || !item.isVisible()) {
			return false;
		}
		activity.onOptionsItemSelected(item);
		idle();
		return true;
	}

	public static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Waits until the latest dialog is showing with the given view shown in it (e.g. android.R.id.message). */
	public static Dialog waitForDialogWith(final int viewId) {
		waitUntil(new Check() { public boolean ok() {
			Dialog d = ShadowDialog.getLatestDialog();
			android.view.View v = d == null ? null : d.findViewById(viewId);
			return d.isShowing() && v != null && v.isShown(); } });
		return ShadowDialog.getLatestDialog();
	}

	/** Presses a button of an AlertDialog (DialogInterface.BUTTON_*) and runs what it posts. */
	public static void press(Dialog dialog, int which) {
		((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
		idle();
	}

	/** Shows a dialog-producing action, then waits until the (progress) dialog that follows has gone. */
	public static Dialog waitUntilGone(final Dialog dialog) {
		waitUntil(new Check() { public boolean ok() { return !dialog.isShowing(); } });
		return dialog;
	}

	public static ArrayList<String> names(File dir) {
		ArrayList<String> list = new ArrayList<>();
		String[] files = dir.list();
		if (files != null) {
			java.util.Arrays.sort(files);
			for (String f : files) {
				list.add(f);
			}
		}
		return list;
	}
}
