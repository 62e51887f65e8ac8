package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ListView;

/** Launches MainActivity, opens the settings screens from its drawer and drives their preferences. */
public final class SettingsTestSupport {
	/** Grants storage, turns tips off and launches MainActivity as the launcher does. */
	public static MainActivity launchMain() {
		// ACTION_MAIN is the intent the launcher sends.
		return launchMain(new Intent(Intent.ACTION_MAIN));
	}

	public static MainActivity launchMain(Intent intent) {
		tipsOff();
		return launch(intent);
	}

	/** Taps a drawer entry, lets the drawer close and returns the intent MainActivity started. */
	public static Intent openFromDrawer(MainActivity main, int itemId) {
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// The drawer opens without animation, and idling lays out its list before the entries are
		// read.
		drawer.openDrawer(Gravity.LEFT, false);
		idle();
		ListView list = (ListView) fragment(main, DrawerFragment.class).getView().findViewById(R.id.list_view);
		// Entries are matched by menu item id. If no entry has the id, nothing is clicked and the
		// returned intent is null.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
				list.performItemClick(null, i, 0);
			}
		}
		// This lets the drawer close and the click's start reach the shadow.
		settle(main);
		return shadowOf(main).getNextStartedActivity();
	}

	public static Preference pref(PreferenceFragment fragment, int keyRes) {
		return fragment.findPreference(FileUtils.getResString(keyRes));
	}

	/** Taps a preference (check boxes toggle, plain ones run their click listener). */
	public static void click(PreferenceFragment fragment, int keyRes) {
		// Passing the screen runs the same click path as a tap.
		pref(fragment, keyRes).performClick(fragment.getPreferenceScreen());
		idle();
	}

	/** Picks a value in a list preference's dialog. */
	public static void choose(PreferenceFragment fragment, int keyRes, String value) {
		ListPreference p = (ListPreference) pref(fragment, keyRes);
		// The change listener is honoured: a rejected value is not set, as in the real dialog. A
		// null listener accepts every value.
		if (p.getOnPreferenceChangeListener() == null || p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
			p.setValue(value);
		}
		idle();
	}

	/** A site with a user and password, stored through the program's store. */
	public static void storeSite(String name, String user, String password) {
		// Only the name, user and password vary; the host is loopback, the port 21, and the
		// remaining fields take fixed values.
		ClientApplication.getInstance().getStore().insertSite(new Site(name, ClientApplication.getInstance().findProtocolByScheme("ftp"), "127.0.0.1", 21, user, password,
				"", false, "", "", true, Site.SecurityMode.values()[0], false, false, "", "UTF-8", "", false, "", "", false, false, false, 0, "", 0, "", ""));
	}
}
