/*
 * Opens Advanced settings from Settings as the program does, with Settings recorded as the calling
 * activity. The first test works each entry in turn: the I/O timeout list, Empty file cache,
 * Delete fingerprints with its confirmation, the heap usage dialog and the file types screen. It
 * then presses Up, which saves the change and closes Advanced alone. The second test runs Load
 * defaults, which clears the password challenge and resets tabs but keeps stored sites. It then
 * finishes the chain of screens and starts a new MainActivity.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.SettingsTestSupport.*;
import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

/** Advanced settings, opened from Settings as the program opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAdvancedTest {
	/**
	 * Set by openAdvanced so each test can check whether Settings stays open or finishes along
	 * with Advanced.
	 */
	private SettingsActivity settingsActivity;

	/** Settings from the drawer, then its Advanced entry (started for a result). */
	private AdvancedSettingsActivity openAdvanced(MainActivity main) {
		settingsActivity = start(openFromDrawer(main, R.id.drawer_settings_item));
		click((PreferenceFragment) settingsActivity.getFragmentManager().findFragmentById(R.id.fragment), R.string.key_advancedSettings);
		Intent intent = shadowOf(settingsActivity).getNextStartedActivityForResult().intent;
		assertEquals(AdvancedSettingsActivity.class.getName(), intent.getComponent().getClassName());
		// Clears the queued Advanced intent so it is not left pending on Settings.
		shadowOf(settingsActivity).clearNextStartedActivities();
		AdvancedSettingsActivity activity = launch(AdvancedSettingsActivity.class, intent);
		// Advanced is launched directly, so its calling activity is set by hand to Settings, as a
		// start for a result would set it.
		shadowOf(activity).setCallingActivity(new ComponentName(settingsActivity, SettingsActivity.class));
		return activity;
	}

	private static PreferenceFragment fragment(AdvancedSettingsActivity activity) {
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
	}

	@Test
	public void advancedSettingsWork() throws Exception {
		MainActivity main = launchMain();
		// A stored fingerprint and a cached file make both Delete fingerprints and Empty file
		// cache start enabled.
		ClientApplication.getInstance().getStore().insertFingerprint("127.0.0.1", 22, "aa:bb");
		new File(FileUtils.getDefaultCacheDir()).mkdirs();
		new File(FileUtils.getDefaultCacheDir(), "cached.txt").createNewFile();
		AdvancedSettingsActivity activity = openAdvanced(main);
		final PreferenceFragment fragment = fragment(activity);

		choose(fragment, R.string.key_ioTimeout, "30000");
		// "30000" is the third offered value, so its summary is entry index 2 of the list.
		assertEquals(FileUtils.getStringArray2(R.array.ioTimeoutEntries)[2], pref(fragment, R.string.key_ioTimeout).getSummary());

		assertTrue(pref(fragment, R.string.key_emptyFileCache).isEnabled());
		click(fragment, R.string.key_emptyFileCache);
		// Polls until the entry turns disabled, which the click alone need not have done yet,
		// before checking the cache.
		waitUntil(() -> !pref(fragment, R.string.key_emptyFileCache).isEnabled());
		assertTrue(ClientApplication.isCacheEmpty());

		assertTrue(pref(fragment, R.string.key_deleteFingerprints).isEnabled());
		click(fragment, R.string.key_deleteFingerprints);
		Dialog confirm = waitForDialog(null);
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, ClientApplication.getInstance().getStore().countFingerprints());
		assertFalse(pref(fragment, R.string.key_deleteFingerprints).isEnabled());

		click(fragment, R.string.key_heapUsage);
		// Passing confirm keeps the wait from returning the confirmation dialog that was already
		// answered.
		Dialog heap = waitForDialog(confirm);
		assertTrue(((TextView) heap.findViewById(android.R.id.message)).getText().toString().startsWith("Total: "));
		heap.dismiss();

		click(fragment, R.string.key_fileTypes);
		assertEquals(FileTypeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Up: the change is saved and the screen closes without stacking a second Settings.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		idle();
		assertTrue(activity.isFinishing());
		// Up finishes Advanced without starting any activity, so no second Settings is stacked
		// over the one still open.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(30000, settings().getIoTimeout());
		assertFalse(settingsActivity.isFinishing());
	}

	@Test
	public void loadDefaultsDropsPasswordAndRestarts() {
		// A stored and verified password, a site with credentials and tabs turned off give Load
		// defaults something to reset and something to keep.
		storePassword("pw");
		settings().verifyChallenge("pw");
		storeSite("box", "alice", "secret");
		settings().setBooleanPreference(FileUtils.getResString(R.string.key_tabs), false);
		// MainActivity receives the application's random key in the security-token extra.
		MainActivity main = launchMain(new Intent(Intent.ACTION_MAIN).putExtra(IntentKeys.extraSecurityToken, ClientApplication.getInstance().getRandomKey()));
		AdvancedSettingsActivity activity = openAdvanced(main);

		click(fragment(activity), R.string.key_loadDefaultSettings);
		press(waitForDialog(null), DialogInterface.BUTTON_POSITIVE);

		assertFalse(settings().hasChallenge());
		assertTrue(settings().isTabs());
		// Site rows survive the reset: the stored user column and the password read through the
		// store are unchanged.
		assertEquals("alice", rawColumn("box", "user"));
		assertEquals("secret", ClientApplication.getInstance().getStore().getSite("box").getPassword());
		assertTrue(activity.isFinishing());
		assertTrue(settingsActivity.isFinishing());
		assertTrue(main.isFinishing());
		// Main, Settings and Advanced all finish, and Main starts a fresh MainActivity, which
		// stays open.
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertFalse(start(restart).isFinishing());
	}
}
