/*
 * Downloads a folder and a file from the Remote tab into a Local folder, answering the file-exists
 * dialog for x.txt with Replace. It then uploads a file and a folder selected in the Local tab.
 * Files are read back on both sides, and a nested file shows that folder transfers are recursive.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.RadioButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Download now from the Remote tab (folder recursively, file-exists dialog) and Upload now from the Local tab. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTransferTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void downloadAndUploadNow() throws Exception {
		File root = tmp.newFolder("root");
		new File(root, "dl/in").mkdirs();
		write(new File(root, "dl/in/f1.txt"), "one");
		write(new File(root, "x.txt"), "remote");
		File localDir = tmp.newFolder("local");
		// The local x.txt differs from the remote one, so reading "remote" later proves it was
		// replaced.
		write(new File(localDir, "x.txt"), "local!!");
		new File(localDir, "upd").mkdirs();
		write(new File(localDir, "upd/u2.txt"), "two");
		write(new File(localDir, "up.txt"), "up");
		try (FtpTestSupport s = new FtpTestSupport(root)) {
			s.connect("ftp");
			LocalBrowserFragment local = s.openLocal(localDir);

			s.select("dl", "x.txt");
			assertTrue(s.clickMenu(R.id.remote_download_item));
			Dialog exists = waitForText(s.activity.getString(R.string.file_exists));
			((RadioButton) exists.findViewById(R.id.replace_radio_button)).setChecked(true);
			press(exists, DialogInterface.BUTTON_POSITIVE);
			s.waitIdle();
			// f1.txt sits two levels down, in dl/in, so it shows the download descends through
			// subfolders.
			assertEquals("one", read(new File(localDir, "dl/in/f1.txt")));
			assertEquals("remote", read(new File(localDir, "x.txt")));

			local.reload2();
			waitIdle(local);
			// Clearing first leaves exactly up.txt and upd selected; toggleSelection adds upd
			// without dropping up.txt.
			local.getAdapter().deselectAll();
			local.getAdapter().select(local.getAdapter().findByName("up.txt"));
			local.getAdapter().toggleSelection(local.getAdapter().findByName("upd"));
			assertTrue(clickMenu(s.activity, LOCAL, R.id.local_upload_item));
			s.waitIdle();
			assertEquals("up", read(new File(root, "up.txt")));
			assertEquals("two", read(new File(root, "upd/u2.txt")));
			assertTrue(s.names().contains("upd"));
		}
	}
}
