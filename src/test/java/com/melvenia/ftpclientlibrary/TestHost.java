package com.melvenia.ftpclientlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What all tests share: MainActivity (and the screens it starts) launched as the system does, with the storage
 * permission granted; the main looper idled and waited on; tabs, menus, dialogs, views and files.
 */
public final class TestHost {
	/**
	 * Pager positions; tab() puts them into the fragment tag.
	 */
	public static final int SITES = 0, LOCAL = 1, REMOTE = 2, QUEUE = 3, LOG = 4;

	private TestHost() {
	}

	public static void idle() {
		// The main looper runs posted work only when idled, so every wait below goes through this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background work posts to it); fails after 60 s. */
	public static void waitUntil(BooleanSupplier condition) {
		// The deadline uses the wall clock, not the looper's clock, which stands still.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			// Idled before each check so results posted by background threads are delivered first.
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// The 10 ms sleep gives background threads time without spinning.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the tab has no background work running. */
	public static void waitIdle(ProgressFragment tab) {
		waitUntil(() -> !tab.checkBusy(false));
	}

	/** Lets animations (the drawer's slide, a swipe) run their frames: the host draws nothing by itself. */
	public static void settle(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// A bitmap the size of the decor view to draw into.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// 60 frames of 16 ms advance the clock by 960 ms, and each frame is drawn so animations
		// step.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(canvas);
		}
	}

	public static AppSettings settings() {
		return ClientApplication.getInstance().getSettings();
	}

	/** Turns the first-run tips off. */
	public static void tipsOff() {
		settings().setBooleanPreference(FileUtils.getResString(R.string.key_showTips), false);
		// Reloaded so the settings object picks up the stored value.
		settings().loadPreferences();
	}

	/**
	 * The support library keeps one SnackbarManager per sandbox; a snackbar an earlier test left as "current"
	 * (its timeout never ran on the paused clock) would hold this test's messages in the queue behind it.
	 */
	public static void resetSnackbars() {
		try {
			java.lang.reflect.Field manager = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("snackbarManager");
			manager.setAccessible(true);
			// Clearing the static field drops the manager that still holds the stale snackbar.
			manager.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Runs an activity's lifecycle as the system does: one that finishes in onCreate is destroyed at once. */
	public static <T extends Activity> ActivityController<T> controller(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		// A finishing activity is destroyed without being started or resumed, as the system does.
		if (controller.get().isFinishing()) {
			controller.destroy();
		} else {
			controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		}
		idle();
		return controller;
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return controller(cls, intent).get();
	}

	/** Starts MainActivity the way the launcher does (a null intent: the plain start), with the storage permission granted. */
	public static ActivityController<MainActivity> mainController(Intent intent) {
		// Granted before onCreate runs, so the activity sees the permission from its first check.
		grantStorage();
		return controller(MainActivity.class, intent);
	}

	public static MainActivity launch(Intent intent) {
		return mainController(intent).get();
	}

	/** Starts the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		try {
			// Only explicit intents work: an intent with no component fails here.
			return launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		// Null when no attached fragment is of that type.
		return null;
	}

	/** The fragment of one of MainActivity's tabs (SITES to LOG). */
	@SuppressWarnings("unchecked")
	public static <T extends ProgressFragment> T tab(MainActivity activity, int index) {
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; null until
		// that page has been created.
		return (T) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
	}

	/** The Local tab, opened on the folder once it is idle. */
	public static LocalBrowserFragment openLocal(MainActivity activity, File folder) {
		LocalBrowserFragment local = fragment(activity, LocalBrowserFragment.class);
		waitIdle(local);
		local.navigateTo(folder.getAbsolutePath());
		// Navigation loads in the background, so both the path and the busy flag are waited on.
		waitUntil(() -> folder.getAbsolutePath().equals(local.getCurrentPath()) && !local.checkBusy(false));
		return local;
	}

	/** The Log tab's entries, one message a line (session markers as "--"). */
	public static String logText(MainActivity activity) {
		ListView list = (ListView) tab(activity, LOG).getView().findViewById(R.id.list_view);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof LogEntry) {
				// The session marker is matched by identity; items that are not LogEntry are
				// skipped.
				b.append(o == LogEntry.NEW_SESSION_ENTRY ? "--" : ((LogEntry) o).getMessage()).append('\n');
			}
		}
		return b.toString();
	}

	/** The clipboard's text, e.g. after Copy URL. */
	public static String clipboardText() {
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// Fails when the clipboard holds no clip.
		return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
	}

	/** The options menu the activity builds now (for the current tab of MainActivity). */
	public static Menu optionsMenu(Activity activity) {
		// A fresh menu on each call, so visibility reflects the state at this moment.
		Menu menu = new android.support.v7.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Clicks an item of the activity's options menu as the toolbar does; false when the menu does not show it. */
	public static boolean clickMenu(Activity activity, int itemId) {
		MenuItem item = optionsMenu(activity).findItem(itemId);
		// A hidden item counts as not clickable, just like a missing one.
		if (item == null || !item.isVisible()) {
			return false;
		}
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
		return true;
	}

	/** Selects the tab, then clicks an item of its menu. */
	public static boolean clickMenu(MainActivity activity, int tab, int itemId) {
		activity.selectTab(tab);
		// Idled so the tab switch settles before the menu for the current tab is built.
		idle();
		return clickMenu(activity, itemId);
	}

	public static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The latest dialog when it is showing, else null. */
	public static Dialog shownDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog is looked at; an earlier one still showing is not returned.
		return d != null && d.isShowing() ? d : null;
	}

	/** Any dialog is showing (a task's progress, a question). */
	public static boolean dialogShowing() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** Waits for a shown dialog other than the given one. */
	public static Dialog waitForDialog(Dialog previous) {
		waitUntil(() -> shownDialog() != null && shownDialog() != previous);
		return shownDialog();
	}

	/** Waits for a shown dialog that shows the text (title, message or any view). */
	public static Dialog waitForText(String text) {
		waitUntil(() -> shownDialog() != null && findText(shownDialog().getWindow().getDecorView(), text) != null);
		return shownDialog();
	}

	/** Waits until the latest dialog is showing with the given view shown in it (e.g. android.R.id.message). */
	public static Dialog waitForDialogWith(int viewId) {
		return waitForDialogWith(viewId, null);
	}

	/** The same, for a dialog other than the given one. */
	public static Dialog waitForDialogWith(int viewId, Dialog previous) {
		waitUntil(() -> {
			// Compared by identity; a null previous accepts any shown dialog.
			Dialog d = shownDialog() == previous ? null : shownDialog();
			View v = d == null ? null : d.findViewById(viewId);
			return v != null && v.isShown(); });
		return shownDialog();
	}

	/** Presses a button of an AlertDialog (DialogInterface.BUTTON_*) and runs what it posts. */
	public static void press(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		idle();
	}

	public static void type(Dialog dialog, String text) {
		((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
	}

	/** Types into the dialog's text field and presses its positive button (InputDialog). */
	public static void input(Dialog dialog, String text) {
		type(dialog, text);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** The dialog's message ("" when it has none). */
	public static String message(Dialog dialog) {
		TextView text = (TextView) dialog.findViewById(android.R.id.message);
		return text == null ? "" : text.getText().toString();
	}

	/** The text of the first TextView under root whose text contains part, or null. */
	public static String findText(View root, String part) {
		// Depth first: root itself is checked first, then children in order, and the first match
		// wins.
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) {
			return ((TextView) root).getText().toString();
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				String s = findText(((ViewGroup) root).getChildAt(i), part);
				if (s != null) {
					return s;
				}
			}
		}
		return null;
	}

	public static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** Writes the text, making the folders above the file first. */
	public static File write(File file, String text) throws Exception {
		// file must have a parent; a bare name makes getParentFile() null.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/** A column of the sites table as it lies in the database file. */
	public static String rawColumn(String site, String column) {
		// Read-only and outside the program, so the value is exactly as stored in the file.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("main.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor cursor = db.query("sites", new String[] {column}, "name=?", new String[] {site}, null, null, null);
			// When no site has that name the cursor is empty and getString fails.
			cursor.moveToFirst();
			String value = cursor.getString(0);
			cursor.close();
			return value;
		} finally {
			db.close();
		}
	}

	/**
	 * Stores an app password as a password screen leaves it, with the fewest rounds the settings
	 * accept (the program times its rounds against a clock that Robolectric holds still).
	 */
	public static void storePassword(String password) {
		byte[] salt = CryptoUtil.randomBytes();
		// The challenge is SHA-256 over the key derived in 1000 rounds; the same count is stored
		// as key_rounds so checks derive alike.
		byte[] challenge = CryptoUtil.digest2(CryptoUtil.deriveKey(password, salt, 1000).getEncoded(), "SHA-256");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt(FileUtils.getResString(R.string.key_rounds), 1000)
				.putString(FileUtils.getResString(R.string.key_challenge), CryptoUtil.toHex(challenge))
				.putString(FileUtils.getResString(R.string.key_salt), CryptoUtil.toHex(salt)).commit();
		// Reloaded so the stored password applies at once.
		settings().loadPreferences();
	}
}
