package com.melvenia.ftpclientlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Launches MainActivity on the Sites tab and drives its list, menu, dialogs and the activities it starts. */
final class SitesTestSupport {
	final MainActivity activity;
	final SitesFragment sites;

	SitesTestSupport() {
		this(new Intent(Intent.ACTION_MAIN));
	}

	SitesTestSupport(Intent intent) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The support library keeps one SnackbarManager per sandbox; a snackbar an earlier test left as "current"
		// (its timeout never ran on the paused clock) would hold this test's messages in the queue behind it.
		try {
			java.lang.reflect.Field manager = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("snackbarManager");
			manager.setAccessible(true);
			manager.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		ClientApplication.getInstance().getSettings().setBooleanPreference(FileUtils.getResString(R.string.key_showTips), false);
		ClientApplication.getInstance().getSettings().loadPreferences();
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		sites = fragment(SitesFragment.class);
	}

	static SiteDatabase store() {
		return ClientApplication.getInstance().getStore();
	}

	/** A site whose every field holds its own value (the 28 constructor positions). */
	static Site site(String name, String scheme, String user, boolean prompt) {
		return new Site(name, ClientApplication.getInstance().findProtocolByScheme(scheme), "host-" + name, 2121, user, "pw-" + name,
				"acct", prompt, "/local", "/remote", true, Site.SecurityMode.REQUIRE_SECURE, true, false, "Europe/Paris", "UTF-8",
				"notes", true, "/key", "dom", false, true, false, 2, "proxy.host", 1080, "puser", "ppw");
	}

	<T extends Fragment> T fragment(Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}

	ListView list() {
		return (ListView) sites.getView().findViewById(R.id.list_view);
	}

	int position(String name) {
		ListView list = list();
		for (int i = 0; i < list.getCount(); i++) {
			if (((Site) list.getItemAtPosition(i)).getName().equals(name)) {
				return i;
			}
		}
		throw new AssertionError("no row " + name);
	}

	void tap(String name) {
		int i = position(name);
		list().performItemClick(null, i, i);
		idle();
	}

	void longPress(String name) {
		int i = position(name);
		ListView list = list();
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		idle();
	}

	/** Clicks an item of the current tab's options menu; false when the menu does not show it. */
	boolean clickMenu(int itemId) {
		return clickMenu(activity, itemId);
	}

	static boolean clickMenu(Activity activity, int itemId) {
		Menu menu = new android.support.v7.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(itemId);
		if (item == null || !item.isVisible()) {
			return false;
		}
		activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
		idle();
		return true;
	}

	/** The intent of the activity MainActivity started last. */
	Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	static AlertDialog dialog() {
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? (AlertDialog) d : null;
	}

	static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	static EditText edit(AlertDialog d, int id) {
		return (EditText) d.findViewById(id);
	}

	/** True when a view under the activity's window shows this text (e.g. a snackbar). */
	static boolean shows(Activity activity, String text) {
		idle();
		return shows(activity.getWindow().getDecorView(), text);
	}

	static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** A column of the sites table as it lies in the database file. */
	static String raw(String site, String column) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("main.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.query("sites", new String[] {column}, "name=?", new String[] {site}, null, null, null);
		cursor.moveToFirst();
		String value = cursor.getString(0);
		cursor.close();
		db.close();
		return value;
	}

	/** Stores an app password as the settings screen does, with the fewest rounds the settings accept (the clock stands still). */
	static void storePassword(String password) {
		byte[] salt = CryptoUtil.randomBytes();
		byte[] challenge = CryptoUtil.digest2(CryptoUtil.deriveKey(password, salt, 1000).getEncoded(), "SHA-256");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt(FileUtils.getResString(R.string.key_rounds), 1000)
				.putString(FileUtils.getResString(R.string.key_challenge), CryptoUtil.toHex(challenge))
				.putString(FileUtils.getResString(R.string.key_salt), CryptoUtil.toHex(salt)).commit();
		ClientApplication.getInstance().getSettings().loadPreferences();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	interface Check {
		boolean ok();
	}

	static void waitUntil(Check check) {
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
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
