/*
 * Tests the immediate download and upload commands of the Remote and Local tabs against a loopback
 * FTP test server. Each test puts an a.txt on both sides so that the file-exists dialog appears.
 * It also adds nested folders that must be copied recursively. The test selects everything, starts
 * the transfer from the menu and answers the dialog once with its check box ticked. It then waits
 * on the log text or on the server file and compares the contents.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static com.melvenia.ftpclientlibrary.TransferTestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.RadioButton;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Download now / Upload now from the browsers, folders recursively, the file-exists question. */
@RunWith(RobolectricTestRunner.class)
public class TransferNowTest {
	/**
	 * A new temporary folder for each test, removed afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Waits for the file-exists question and answers it with the radio button (null: skip), for all. */
	private static void answerFileExists(Integer radio) {
		// The check box marks the file-exists dialog, so the wait skips other dialogs such as the
		// progress one.
		Dialog d = waitForDialogWith(R.id.check_box);
		// With null no radio button is touched and the dialog's preselected choice stays; the
		// upload test relies on that choice leaving the server file alone.
		if (radio != null) ((RadioButton) d.findViewById(radio)).setChecked(true);
		((CheckBox) d.findViewById(R.id.check_box)).setChecked(true);
		// The check box is ticked before confirming, so the answer covers the later conflicts too
		// and the dialog does not come back mid-transfer.
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void downloadNowCopiesFoldersAndReplacesForAll() throws Exception {
		File root = tmp.newFolder("srv");
		write(new File(root, "a.txt"), "hello");
		// Two folder levels, so the download must recreate dir/sub locally.
		write(new File(root, "dir/sub/b.txt"), "world!");
		try (FtpTestServer server = FtpTestServer.start(root)) {
			final MainActivity a = launchConnected(server);
			final LocalBrowserFragment local = tab(a, LOCAL);
			final File dl = new File(local.getCurrentPath());
			// An existing local a.txt forces the file-exists question when the download reaches
			// it.
			write(new File(dl, "a.txt"), "old");
			// Refreshes the Local tab and waits, so its listing includes the file just written
			// before the transfer starts.
			clickMenu(a, LOCAL, R.id.local_refresh_item);
			waitIdle(local);

			clickMenu(a, REMOTE, R.id.remote_select_all_item);
			clickMenu(a, REMOTE, R.id.remote_download_item);
			assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the progress dialog
			answerFileExists(R.id.replace_radio_button);
			// 11 bytes is "hello" (5) plus "world!" (6); once that total appears in the log, both
			// files are done.
			waitUntil(() -> logText(a).contains("11 B")); // the stats line: 11 bytes, 2 files
			assertEquals("hello", read(new File(dl, "a.txt")));
			assertEquals("world!", read(new File(dl, "dir/sub/b.txt")));
			// The replacing message with the local path shows that the Replace answer took the
			// overwrite path.
			assertTrue(logText(a).contains(String.format(a.getString(R.string.replacing_file_s), new File(dl, "a.txt").getPath())));
		}
	}

	@Test
	public void uploadNowCreatesRemoteFoldersAndSkipsForAll() throws Exception {
		File root = tmp.newFolder("srv");
		write(new File(root, "a.txt"), "server");
		try (FtpTestServer server = FtpTestServer.start(root)) {
			final MainActivity a = launchConnected(server);
			final LocalBrowserFragment local = tab(a, LOCAL);
			File dl = new File(local.getCurrentPath());
			write(new File(dl, "a.txt"), "local");
			// This local folder does not exist on the server, so the upload has to create up/deep
			// remotely.
			write(new File(dl, "up/deep/c.txt"), "deep");
			clickMenu(a, LOCAL, R.id.local_refresh_item);
			waitIdle(local);

			clickMenu(a, LOCAL, R.id.local_select_all_item);
			clickMenu(a, LOCAL, R.id.local_upload_item);
			// Skip, given for all, must leave the server's a.txt as "server".
			answerFileExists(null);
			final File c = new File(root, "up/deep/c.txt");
			// Waits for c.txt to reach its 4 bytes and for the Remote tab to stop being busy, so
			// the upload and the refresh that follows are both over before the checks.
			waitUntil(() -> c.length() == 4 && !((RemoteBrowserFragment) tab(a, REMOTE)).checkBusy(false));
			assertEquals("server", read(new File(root, "a.txt")));
			assertEquals("deep", read(c));
		}
	}
}
