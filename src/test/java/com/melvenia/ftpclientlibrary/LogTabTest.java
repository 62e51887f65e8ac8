/*
 * Drives one session against a local FTP test server and checks the Log tab end to end.
 * Log-to-file is switched on before launch. A disconnect and reconnect then put a session divider
 * line, "--", into the log, and the test finds that divider's row by mapping its line index to an
 * adapter position. Command and reply rows must be drawn in different colours. Share is tried
 * twice: a short log goes out as text, while a 12000-character entry makes it send a cached file
 * through a content URI. After Clear empties the tab, the log file still holds the session's
 * entries.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static com.melvenia.ftpclientlibrary.TransferTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Log tab (coloured entries, session dividers, Clear, Share) and "log to file". */
@RunWith(RobolectricTestRunner.class)
public class LogTabTest {
	/**
	 * Gives the test a fresh folder to serve as the server root, removed after the test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** The colour the row for the first entry of this type is drawn in. */
	private static int colourOf(ListView list, LogEntry.Type type) {
		// Walks adapter positions in order; header rows and anything that is not a LogEntry fail
		// the instanceof check and are skipped.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof LogEntry && ((LogEntry) o).getType() == type) {
				// The row is built fresh with a null convertView, so its text and spans come from
				// this entry alone.
				Spanned text = (Spanned) ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_view)).getText();
				ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
				// Only the first span's colour counts; masking with 0xffffff drops the alpha byte,
				// so two rows in the same colour compare equal even if their alpha differs.
				return spans[0].getForegroundColor() & 0xffffff;
			}
		}
		// Fails the test when no entry of that type was logged, instead of returning a colour that
		// could make the comparison pass.
		throw new AssertionError("no " + type);
	}

	@Test
	public void logShowsColouredSessionsClearsSharesAndWritesToFile() throws Exception {
		File root = tmp.newFolder("srv");
		try (FtpTestServer server = FtpTestServer.start(root)) {
			// The preference is written and reloaded into the settings before launchConnected, so
			// logging to file is on before the session's first command.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.key_logToFile), true).commit();
			ClientApplication.getInstance().getSettings().loadPreferences();
			final MainActivity a = launchConnected(server);
			final RemoteBrowserFragment remote = tab(a, REMOTE);
			clickMenu(a, REMOTE, R.id.remote_disconnect_item);
			// the disconnect runs on a worker thread; Reconnect is refused while the tab is still busy
			waitIdle(remote);
			clickMenu(a, REMOTE, R.id.remote_reconnect_item);
			// All three conditions are needed: the divider proves the second session began, and
			// waiting for it to be active and idle lets its login lines reach the log before it is
			// read.
			waitUntil(() -> logText(a).contains("--\n") && remote.isSessionActive() && !remote.checkBusy(false));
			String log = logText(a);
			assertTrue(log, log.contains("USER " + FtpTestServer.USER));
			// The divider separates sessions, so the first session's lines come before any "--".
			assertFalse(log.startsWith("--"));

			a.selectTab(LOG);
			idle();
			ListView list = (ListView) tab(a, LOG).getView().findViewById(R.id.list_view);
			assertNotEquals(colourOf(list, LogEntry.Type.COMMAND), colourOf(list, LogEntry.Type.REPLY));
			int divider = Arrays.asList(log.split("\n")).indexOf("--") + list.getHeaderViewsCount();
			View row = list.getAdapter().getView(divider, null, list);
			assertEquals(View.VISIBLE, row.findViewById(R.id.divider).getVisibility());
			assertEquals(View.GONE, row.findViewById(R.id.text_view).getVisibility());

			// Share: a short log as text
			clickMenu(a, LOG, R.id.log_share_item);
			Intent share = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("USER " + FtpTestServer.USER));

			// a long log goes through a file the FileProvider serves
			char[] longLine = new char[12000];
			Arrays.fill(longLine, 'z');
			((LogFragment) tab(a, LOG)).onLogEntry(new LogEntry(LogEntry.Type.GENERAL, new String(longLine)));
			idle();
			clickMenu(a, LOG, R.id.log_share_item);
			share = shadowOf(a).getNextStartedActivity();
			Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
			assertEquals("content", uri.getScheme());
			// The receiving app can read the content URI only through this grant flag.
			assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			File shared = new File(FileUtils.getDefaultCacheDir(), "log.txt");
			assertTrue(uri.getPath().endsWith(shared.getPath()));
			assertTrue(read(shared).contains(new String(longLine)));

			// Clear
			clickMenu(a, LOG, R.id.log_clear_item);
			assertEquals("", logText(a));

			// log to file: the tab's entries were written with the F> head
			File[] files = new File(FileUtils.getLogDirectory()).listFiles();
			assertEquals(1, files.length);
			assertTrue(read(files[0]).contains("F>USER " + FtpTestServer.USER));
		}
	}
}
