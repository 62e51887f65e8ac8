/*
 * Writes raw strings into the default shared preferences and reloads the app settings to check
 * that each numeric setting keeps only values from its list. A missing key yields the default
 * without writing. A listed value such as 60000 is kept. An unlisted one, 12345 for the buffer or
 * -1 for the delay, is replaced by the default both in memory and in the stored preference.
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

/** The numeric settings keep only the values their lists offer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsValuesTest {
	@Test
	public void numericSettingsFallBackToTheirDefaults() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		String timeoutKey = FileUtils.getResString(R.string.key_ioTimeout);
		String bufferKey = FileUtils.getResString(R.string.key_ioBufferSize);
		String delayKey = FileUtils.getResString(R.string.key_retryDelay);

		// Missing: the default, nothing written.
		settings().loadPreferences();
		assertEquals(15000, settings().getIoTimeout());
		assertEquals(16384, settings().getIoBufferSize());
		assertEquals(10, settings().getRetryDelay());
		// Loading with the key absent writes nothing back.
		assertFalse(prefs.contains(timeoutKey));

		// Offered values are kept; others are replaced by the default in the stored preferences too.
		prefs.edit().putString(timeoutKey, "60000").putString(bufferKey, "12345").putString(delayKey, "-1").commit();
		settings().loadPreferences();
		assertEquals(60000, settings().getIoTimeout());
		assertEquals(16384, settings().getIoBufferSize());
		assertEquals("16384", prefs.getString(bufferKey, null));
		assertEquals(10, settings().getRetryDelay());
		// The text form of the retry delay follows the corrected value.
		assertEquals("10", settings().getRetryDelayText());
		assertEquals("10", prefs.getString(delayKey, null));
	}
}
