/*
 * Stores a password and then walks the lock screen. MainActivity finishes and starts
 * PasswordActivity, whose window has FLAG_SECURE. A wrong entry clears the field and shows
 * "Incorrect password" while the screen stays open. The right entry finishes it and starts
 * MainActivity, which stays open and is secure as well. Settings opened from the drawer starts
 * normally, but a bare Settings intent is sent to the password screen.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.SettingsTestSupport.*;
import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With a password set, MainActivity and Settings ask for it first (wrong: cleared
 * field and "Incorrect password"; right: the target opens); FLAG_SECURE while a password exists.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordPromptTest {
	private static boolean secure(android.app.Activity activity) {
		// Reads the window's flags and tests only the FLAG_SECURE bit.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
	}

	@Test
	public void passwordScreenGuardsMainAndSettings() {
		storePassword("pw");
		MainActivity locked = launchMain();
		assertTrue(locked.isFinishing());
		Intent prompt = shadowOf(locked).getNextStartedActivity();
		assertEquals(PasswordActivity.class.getName(), prompt.getComponent().getClassName());
		final PasswordActivity activity = start(prompt);
		assertTrue(secure(activity));
		final EditText field = (EditText) activity.findViewById(R.id.edit_text);

		field.setText("wrong");
		activity.findViewById(R.id.button).performClick();
		// The check finishes later, so this waits for the snackbar instead of asserting straight
		// after the click.
		waitUntil(() -> activity.findViewById(R.id.snackbar_text) != null);
		assertEquals("", field.getText().toString());
		assertEquals(FileUtils.getResString(R.string.incorrect_password), ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
		assertFalse(activity.isFinishing());

		field.setText("pw");
		activity.findViewById(R.id.button).performClick();
		// A correct password finishes the prompt in the background, so this waits for it before
		// reading the next intent.
		waitUntil(() -> activity.isFinishing());
		Intent target = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
		MainActivity main = start(target);
		assertFalse(main.isFinishing());
		assertTrue(secure(main));

		// Settings from the drawer carries the token; a bare start is sent to the password screen.
		assertFalse(start(openFromDrawer(main, R.id.drawer_settings_item)).isFinishing());
		SettingsActivity bare = launch(SettingsActivity.class, new Intent());
		// A Settings intent with no extras finishes at once and hands over to PasswordActivity.
		assertTrue(bare.isFinishing());
		assertEquals(PasswordActivity.class.getName(), shadowOf(bare).getNextStartedActivity().getComponent().getClassName());
	}
}
