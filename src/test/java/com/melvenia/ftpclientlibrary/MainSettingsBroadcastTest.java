/*
 * Sends three local broadcasts with the settings action, each with one extra, and checks how the
 * screen responds. A navigation-mode change hides the tab bar and shows the action-bar spinner. A
 * browser refresh makes the Local tab list a file created directly on disk. A restart request
 * finishes MainActivity and starts it again. The tabs preference is written and reloaded into the
 * settings before its broadcast, so the screen reads the new value.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings' broadcast switches the navigation mode, refreshes the browsers and restarts the screen. */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsBroadcastTest {
	@Test
	public void settingsBroadcastsReachTheScreen() throws Exception {
		MainActivity a = launch(new Intent(Intent.ACTION_MAIN));
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(a);

		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean(a.getString(R.string.key_tabs), false).commit();
		ClientApplication.getInstance().getSettings().loadPreferences();
		broadcasts.sendBroadcast(new Intent(IntentKeys.actionSettings).putExtra(IntentKeys.extraNavModeChanged, true));
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.tab_bar).getVisibility());
		assertTrue(a.getSupportActionBar().getCustomView().isShown());

		BrowserFragment local = fragment(a, LocalBrowserFragment.class);
		waitUntil(() -> local.getCurrentPath() != null);
		// Created on disk behind the browser's back; the next assertion shows the list does not
		// pick it up on its own.
		assertTrue(new File(local.getCurrentPath(), "new.txt").createNewFile());
		idle();
		assertFalse(local.getAdapter().containsName("new.txt"));
		broadcasts.sendBroadcast(new Intent(IntentKeys.actionSettings).putExtra(IntentKeys.extraBrowsersNeedRefresh, true));
		// The refresh happens in the background, so this waits until the new name appears in the
		// adapter.
		waitUntil(() -> local.getAdapter().containsName("new.txt"));

		broadcasts.sendBroadcast(new Intent(IntentKeys.actionSettings).putExtra(IntentKeys.extraRestartNeeded, true));
		idle();
		assertTrue(a.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
