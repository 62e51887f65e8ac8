/*
 * Drives the Settings screen through setting an app password and then deleting it, and checks the
 * stored site columns after each step. A site is stored first, and its raw columns are read before
 * and after so the test can see that re-encryption changed them. Setting the password takes two
 * dialogs: an entry dialog and a confirmation dialog, and each keeps its OK button disabled until
 * its input is acceptable. The test does not treat the work as finished when OK is pressed. It
 * polls until the opposite preference becomes enabled.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.SettingsTestSupport.*;
import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Set the app password in Settings (two input dialogs; stored credentials
 * re-encrypted under it) and delete it again (credentials back under the default key). Setting a
 * password takes ~12 s here: the frozen clock makes the program pick 10,000,000 PBKDF2 rounds.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordSetTest {
	@Test
	public void setAndDeletePasswordReencryptsCredentials() {
		MainActivity main = launchMain();
		storeSite("box", "alice", "secret");
		// The raw user column holds the plain name while no password is set, so the change to it
		// after setting one is visible.
		assertEquals("alice", rawColumn("box", "user"));
		// The raw password column is captured rather than compared with "secret", because only its
		// change after re-encryption is asserted.
		final String plainPassword = rawColumn("box", "password");
		final PreferenceFragment fragment = (PreferenceFragment) start(openFromDrawer(main, R.id.drawer_settings_item)).getFragmentManager().findFragmentById(R.id.fragment);
		// No password is set yet, so there is nothing to delete.
		assertFalse(pref(fragment, R.string.key_deletePassword).isEnabled());

		click(fragment, R.string.key_setPassword);
		Dialog first = waitForDialog(null);
		// The entry field is still empty here, and an empty entry keeps OK disabled.
		assertFalse(((android.support.v7.app.AlertDialog) first).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		type(first, "pw1");
		press(first, DialogInterface.BUTTON_POSITIVE);
		Dialog confirm = waitForDialog(first);
		type(confirm, "pw2");
		// "pw2" does not match the "pw1" entered in the first dialog, so confirmation stays
		// disabled.
		assertFalse(((android.support.v7.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		type(confirm, "pw1");
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		// The delete item turning enabled is the signal that the password is stored and the
		// credentials were rewritten.
		waitUntil(() -> pref(fragment, R.string.key_deletePassword).isEnabled());

		assertTrue(settings().hasChallenge());
		assertFalse(pref(fragment, R.string.key_setPassword).isEnabled());
		// Both raw columns now differ from their earlier values, which shows that the user name
		// and the password were each encrypted under the new key.
		assertNotEquals("alice", rawColumn("box", "user"));
		assertNotEquals(plainPassword, rawColumn("box", "password"));
		// The store still decrypts the site back to the original plain values.
		Site site = ClientApplication.getInstance().getStore().getSite("box");
		assertEquals("alice", site.getUsername());
		assertEquals("secret", site.getPassword());

		click(fragment, R.string.key_deletePassword);
		// Deleting the password is also awaited by polling, this time on the set item becoming
		// enabled again.
		waitUntil(() -> pref(fragment, R.string.key_setPassword).isEnabled());
		assertFalse(settings().hasChallenge());
		assertFalse(pref(fragment, R.string.key_deletePassword).isEnabled());
		// Under the default key the raw user column is again the plain name.
		assertEquals("alice", rawColumn("box", "user"));
		assertEquals("secret", ClientApplication.getInstance().getStore().getSite("box").getPassword());
	}
}
