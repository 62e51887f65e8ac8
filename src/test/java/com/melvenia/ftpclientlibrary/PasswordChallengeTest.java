/*
 * With a password stored, checks that the store stays closed and no secret key exists until
 * verifyChallenge gets the exact password. A wrong-case attempt is refused. Once verified, sites
 * can be read, and new credentials are stored encrypted but read back as plain text. The second
 * test puts a bad round count and then a short salt in the preferences, and expects
 * loadPreferences to throw a RuntimeException for each.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.SettingsTestSupport.*;
import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The password challenge (wrong/right password, the store locked until it is verified). */
@RunWith(RobolectricTestRunner.class)
public class PasswordChallengeTest {
	@Test
	public void storeOpensOnlyForTheRightPassword() {
		storePassword("pw");
		assertFalse(settings().isChallengeVerified());
		// Before verification the store gives null instead of an empty array, which separates a
		// locked store from one with no sites.
		assertNull(ClientApplication.getInstance().getStore().getSites());

		// The check is case-sensitive: "PW" fails and leaves the challenge unverified with no key.
		assertFalse(settings().verifyChallenge("PW"));
		assertFalse(settings().isChallengeVerified());
		assertNull(settings().getSecretKey());

		assertTrue(settings().verifyChallenge("pw"));
		assertTrue(settings().isChallengeVerified());
		assertEquals(0, ClientApplication.getInstance().getStore().getSites().length);

		// Credentials stored now are encrypted under the password's key and read back through it.
		storeSite("box", "alice", "secret");
		// The raw database column must differ from the plain user name.
		assertNotEquals("alice", rawColumn("box", "user"));
		assertEquals("alice", ClientApplication.getInstance().getStore().getSite("box").getUsername());
		assertEquals("secret", ClientApplication.getInstance().getStore().getSite("box").getPassword());
	}

	@Test
	public void brokenStoredChallengeIsRefused() {
		storePassword("pw");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// A round count of 999 must be rejected when the preferences are loaded.
		prefs.edit().putInt(FileUtils.getResString(R.string.key_rounds), 999).commit();
		try {
			settings().loadPreferences();
			fail("too few rounds accepted");
		} catch (RuntimeException expected) {
		}
		// The round count is set to 1000, a value that passes, so the expected failure here comes
		// from the short salt alone.
		prefs.edit().putInt(FileUtils.getResString(R.string.key_rounds), 1000).putString(FileUtils.getResString(R.string.key_salt), "00ff").commit();
		try {
			settings().loadPreferences();
			fail("short salt accepted");
		} catch (RuntimeException expected) {
		}
	}
}
