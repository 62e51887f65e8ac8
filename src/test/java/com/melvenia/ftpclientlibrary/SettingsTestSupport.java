package com.melvenia.ftpclientlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.view.View;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Launches MainActivity, opens the settings screens from its drawer and drives their preferences. */
public final class SettingsTestSupport {
	public interface Check {
		boolean ok();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the check holds (background work posts to it). */
	public static void waitUntil(Check check) {
		long end = System.currentTimeMillis() + 60000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle();
		}
	}

	public static AppSettings settings() {
		return ClientApplication.getInstance().getSettings();
	}

	/** Grants storage, turns tips off and launches MainActivity as the launcher does. */
	public static MainActivity launchMain() {
		return launchMain(new Intent(Intent.ACTION_MAIN));
	}

	public static MainActivity launchMain(Intent intent) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		settings().setBooleanPreference(FileUtils.getResString(R.string.key_showTips), false);
		settings().loadPreferences();
		return launch(MainActivity.class, intent);
	}

	/** Runs an activity's lifecycle as the system does: one that finishes in onCreate is destroyed at once. */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		if (controller.get().isFinishing()) {
			controller.destroy();
		} else {
			controller.start().postCreate(null).resume().visible();
		}
		idle();
		return controller.get();
	}

	public static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}

	/** Taps a drawer entry, lets the drawer close and returns the intent MainActivity started. */
	public static Intent openFromDrawer(MainActivity main, int itemId) {
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		drawer.openDrawer(Gravity.LEFT, false);
		idle();
		ListView list = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof DrawerFragment) {
				list = (ListView) f.getView().findViewById(R.id.list_view);
			}
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
				list.performItemClick(null, i, 0);
			}
		}
		// The drawer slides shut frame by frame; the host draws nothing by itself.
		View decor = main.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(canvas);
		}
		return shadowOf(main).getNextStartedActivity();
	}

	/** Starts the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return launch(cls, intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static Preference pref(PreferenceFragment fragment, int keyRes) {
		return fragment.findPreference(FileUtils.getResString(keyRes));
	}

	/** Taps a preference (check boxes toggle, plain ones run their click listener). */
	public static void click(PreferenceFragment fragment, int keyRes) {
		pref(fragment, keyRes).performClick(fragment.getPreferenceScreen());
		idle();
	}

	/** Picks a value in a list preference's dialog. */
	public static void choose(PreferenceFragment fragment, int keyRes, String value) {
		ListPreference p = (ListPreference) pref(fragment, keyRes);
		if (p.getOnPreferenceChangeListener() == null || p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
			p.setValue(value);
		}
		idle();
	}

	/** Waits for a dialog other than the given one to be showing. */
	public static Dialog waitForDialog(final Dialog previous) {
		waitUntil(new Check() { public boolean ok() { Dialog d = ShadowDialog.getLatestDialog(); return d != null && d != previous && d.isShowing(); } });
		return ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the shown dialog. */
	public static void press(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		idle();
	}

	public static void type(Dialog dialog, String text) {
		((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
	}

	/** A site with a user and password, stored through the program's store. */
	public static void storeSite(String name, String user, String password) {
		ClientApplication.getInstance().getStore().insertSite(new Site(name, ClientApplication.getInstance().findProtocolByScheme("ftp"), "127.0.0.1", 21, user, password,
				"", false, "", "", true, Site.SecurityMode.values()[0], false, false, "", "UTF-8", "", false, "", "", false, false, false, 0, "", 0, "", ""));
	}

	/** A stored credential column as it lies in the database file. */
	public static String rawColumn(String site, String column) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("main.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor cursor = db.query("sites", new String[]{column}, "name=?", new String[]{site}, null, null, null);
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
		byte[] challenge = CryptoUtil.digest2(CryptoUtil.deriveKey(password, salt, 1000).getEncoded(), "SHA-256");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt(FileUtils.getResString(R.string.key_rounds), 1000)
				.putString(FileUtils.getResString(R.string.key_challenge), CryptoUtil.toHex(challenge))
				.putString(FileUtils.getResString(R.string.key_salt), CryptoUtil.toHex(salt)).commit();
		settings().loadPreferences();
	}
}
