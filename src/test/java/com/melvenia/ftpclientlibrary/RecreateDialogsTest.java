/*
 * Recreates activities with Robolectric's controller, the same way a rotation does, and checks
 * that an open dialog comes back with its text. It also checks that preference items still open
 * dialogs afterwards. Three screens are covered: the main screen's Remote tab with an FTP session,
 * Settings, and Advanced Settings, which is reached from the Intent that Settings starts for a
 * result. recreate() hands the old dialog to waitForDialog, so the wait picks up the dialog shown
 * after recreation.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.SettingsTestSupport.*;
import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * A screen recreated as on rotation: the dialog open before shows again after it, and the settings items still
 * open their dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class RecreateDialogsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Dialog recreate(ActivityController<?> controller, Dialog before) {
		controller.recreate();
		// Runs pending UI work so the recreated screen can show its dialog again before the wait
		// starts.
		idle();
		return waitForDialog(before);
	}

	private static PreferenceFragment preferences(Activity activity) {
		// Both settings screens host their PreferenceFragment in R.id.fragment, and it is looked
		// up again after each recreation.
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
	}

	/** The Remote tab outlives the recreated activity with its dialog and its connection. */
	@Test
	public void mainTabDialogShownAgainAndAnsweredByTheConnectedTab() throws Exception {
		File root = tmp.newFolder("root");
		try (FtpTestSupport s = new FtpTestSupport(root)) {
			s.connect("ftp");
			assertTrue(s.clickMenu(R.id.remote_new_folder_item));
			Dialog before = waitForDialogWith(R.id.edit_text);
			// Typed text that has not been submitted yet, used to check that the dialog's state
			// survives.
			type(before, "gamma");

			Dialog after = recreate(s.controller, before);
			// The restored dialog still holds the text, and pressing OK then creates the folder on
			// the server.
			assertEquals("gamma", ((EditText) after.findViewById(R.id.edit_text)).getText().toString());
			press(after, DialogInterface.BUTTON_POSITIVE);
			s.waitIdle();
			assertTrue(new File(root, "gamma").isDirectory());
			// The same fragment instance is in the new activity, and that is why its session stays
			// active.
			assertSame(s.remote, tab(s.controller.get(), REMOTE));
			assertTrue(s.remote.isSessionActive());
			ListView list = (ListView) s.remote.getView().findViewById(R.id.list_view);
			assertEquals("gamma", ((FtpEntry) list.getItemAtPosition(0)).getName());
		}
	}

	@Test
	public void settingsDialogShownAgainAndItemsStillOpenDialogs() {
		Intent intent = openFromDrawer(launchMain(), R.id.drawer_settings_item);
		// Built through a controller so this screen can be recreated.
		ActivityController<SettingsActivity> controller = controller(SettingsActivity.class, intent);
		click(preferences(controller.get()), R.string.key_setPassword);
		Dialog before = waitForDialogWith(R.id.edit_text);
		type(before, "pw1");

		Dialog after = recreate(controller, before);
		assertEquals("pw1", ((EditText) after.findViewById(R.id.edit_text)).getText().toString());
		// Cancelling leaves no password set.
		press(after, DialogInterface.BUTTON_NEGATIVE);
		// A different item on the recreated screen still opens its own dialog.
		click(preferences(controller.get()), R.string.key_defaultLocalDirectory);
		assertTrue(waitForDialog(after).isShowing());
	}

	@Test
	public void advancedSettingsDialogShownAgainAndItemsStillOpenDialogs() {
		SettingsActivity settings = start(openFromDrawer(launchMain(), R.id.drawer_settings_item));
		click(preferences(settings), R.string.key_advancedSettings);
		// The Intent that the Advanced settings item started for a result, used to build that
		// activity under a controller.
		Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
		ActivityController<AdvancedSettingsActivity> controller = controller(AdvancedSettingsActivity.class, intent);
		click(preferences(controller.get()), R.string.key_heapUsage);
		Dialog before = waitForDialogWith(android.R.id.message);

		Dialog after = recreate(controller, before);
		// The heap-usage dialog restores its message and not only an empty frame.
		assertTrue(message(after).startsWith("Total: "));
		after.dismiss();
		// Lets the dismissal finish before the item is clicked again.
		idle();
		click(preferences(controller.get()), R.string.key_heapUsage);
		assertTrue(message(waitForDialog(after)).startsWith("Total: "));
	}
}
