/*
 * Seeds the default local folder with two files of different sizes and waits for the Local browser
 * to list them in name order. In Settings it turns tabs off, picks size-descending sorting and
 * chooses the parent folder through the folder chooser. Back then applies all three to the running
 * MainActivity without a restart. The second test changes the theme, which brings a
 * restart-required dialog on Back; confirming finishes both screens and starts a new MainActivity.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.SettingsTestSupport.*;
import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Settings from the drawer; changes are stored, read back and acted on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	private static SettingsFragment fragment(SettingsActivity activity) {
		return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
	}

	/**
	 * Joins the displayed names, each followed by a space, so the expected strings end with a
	 * space.
	 */
	private static String names(LocalBrowserFragment local) {
		StringBuilder names = new StringBuilder();
		for (FtpEntry entry : local.getAdapter().getDisplayedItems()) {
			names.append(entry.getName()).append(' ');
		}
		return names.toString();
	}

	@Test
	public void changesAreStoredAndActedOn() throws Exception {
		File folder = new File(settings().getDefaultLocalDirectory());
		folder.mkdirs();
		// 10 and 1000 bytes: name order puts a.bin first, and size-descending order puts b.bin
		// first.
		Files.write(new File(folder, "a.bin").toPath(), new byte[10]);
		Files.write(new File(folder, "b.bin").toPath(), new byte[1000]);
		MainActivity main = launchMain();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tab_bar).getVisibility());
		main.selectTab(1);
		final LocalBrowserFragment local = TestHost.fragment(main, LocalBrowserFragment.class);
		// Waits until the browser is idle and lists both files.
		waitUntil(() -> !local.checkBusy(false) && local.getAdapter().getCount() == 2);
		assertEquals("a.bin b.bin ", names(local));
		SettingsActivity activity = start(openFromDrawer(main, R.id.drawer_settings_item));
		SettingsFragment fragment = fragment(activity);

		// Tabs is on at start, as the visible tab bar showed, so this click turns it off.
		click(fragment, R.string.key_tabs);
		choose(fragment, R.string.key_sortingMode, FileUtils.getResString(R.string.sorting_mode_size_desc));
		// The size-descending mode's summary is entry index 3 of the sorting list.
		assertEquals(FileUtils.getStringArray2(R.array.sortingModeEntries)[3], pref(fragment, R.string.key_sortingMode).getSummary());

		// Default local folder through the folder chooser: up one level, then Choose.
		String start = settings().getDefaultLocalDirectory();
		click(fragment, R.string.key_defaultLocalDirectory);
		Dialog chooser = waitForDialog(null);
		// Moves the chooser one level up before Choose, so the parent of the starting folder is
		// stored and shown as the summary.
		chooser.findViewById(R.id.parentFolderButton).performClick();
		idle();
		press(chooser, DialogInterface.BUTTON_POSITIVE);
		assertEquals(new File(start).getParent(), settings().getDefaultLocalDirectory());
		assertEquals(new File(start).getParent(), pref(fragment, R.string.key_defaultLocalDirectory).getSummary());

		// Back sends the changes; MainActivity hides its tab bar; no restart is needed.
		activity.onBackPressed();
		idle();
		assertTrue(activity.isFinishing());
		assertFalse(settings().isTabs());
		assertEquals("sizeDesc", settings().getSortingMode());
		// Back applied the changes to the running MainActivity: the tab bar is hidden and, once
		// idle, the listing re-sorts to b.bin before a.bin.
		assertEquals(View.GONE, main.findViewById(R.id.tab_bar).getVisibility());
		waitUntil(() -> !local.checkBusy(false));
		assertEquals("b.bin a.bin ", names(local));
		// MainActivity keeps running, since these changes need no restart, unlike the theme in the
		// next test.
		assertFalse(main.isFinishing());
	}

	@Test
	public void themeChangeAsksForRestartAndRestartsMain() {
		MainActivity main = launchMain();
		SettingsActivity activity = start(openFromDrawer(main, R.id.drawer_settings_item));
		choose(fragment(activity), R.string.key_theme, FileUtils.getResString(R.string.theme_dark));

		activity.onBackPressed();
		// Leaving Settings after a theme change shows the restart-required message instead of
		// closing at once.
		Dialog dialog = waitForDialog(null);
		assertEquals(FileUtils.getResString(R.string.restart_required), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);

		assertTrue(activity.isFinishing());
		assertEquals("dark", settings().getTheme());
		assertTrue(main.isFinishing());
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertFalse(start(restart).isFinishing());
	}
}
