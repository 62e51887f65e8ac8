/*
 * Checks the order in which MainActivity handles Back. An open drawer closes first. Next the
 * current tab may take it: Local moves to the parent folder while its parent button is enabled.
 * Only after that does the activity finish, and with the confirm-before-exiting preference on it
 * first shows a dialog and finishes only on the positive button.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.app.Dialog;
import android.view.Gravity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Back closes the drawer, else the tab takes it (Local goes up), else exits, confirming when set. */
@RunWith(RobolectricTestRunner.class)
public class MainBackTest {
	@Test
	public void backClosesDrawerThenTabThenExits() {
		MainActivity a = launch(new Intent(Intent.ACTION_MAIN));
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		drawer.openDrawer(Gravity.LEFT, false);
		a.onBackPressed();
		settle(a);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

		a.selectTab(1);
		BrowserFragment local = fragment(a, LocalBrowserFragment.class);
		String start = local.getCurrentPath();
		assertTrue(local.isParentButtonEnabled());
		a.onBackPressed();
		// Going up runs in the background, so this waits until the path equals the parent of the
		// starting folder.
		waitUntil(() -> new File(start).getParent().equals(local.getCurrentPath()));
		assertFalse(a.isFinishing());

		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean(a.getString(R.string.key_confirmBeforeExiting), true).commit();
		ClientApplication.getInstance().getSettings().loadPreferences();
		// Tab 4 does not take Back, so the press reaches the exit step, which now asks for
		// confirmation.
		a.selectTab(4);
		a.onBackPressed();
		idle();
		Dialog confirm = latestDialog();
		assertTrue(confirm.isShowing());
		assertFalse(a.isFinishing());
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void backExitsAtOnceByDefault() {
		MainActivity a = launch(new Intent(Intent.ACTION_MAIN));
		// With default settings and the Sites tab shown, a single Back finishes the activity with
		// no dialog.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
