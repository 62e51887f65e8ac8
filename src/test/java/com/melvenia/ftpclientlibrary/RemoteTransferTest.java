package com.melvenia.ftpclientlibrary;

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
import java.nio.file.Files;

/** Job 8: Download now from the Remote tab (folder recursively, file-exists dialog) and Upload now from the Local tab. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTransferTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void downloadAndUploadNow() throws Exception {
		File root = tmp.newFolder("root");
		new File(root, "dl/in").mkdirs();
		Files.write(new File(root, "dl/in/f1.txt").toPath(), "one".getBytes());
		Files.write(new File(root, "x.txt").toPath(), "remote".getBytes());
		File localDir = tmp.newFolder("local");
		Files.write(new File(localDir, "x.txt").toPath(), "local!!".getBytes());
		new File(localDir, "upd").mkdirs();
		Files.write(new File(localDir, "upd/u2.txt").toPath(), "two".getBytes());
		Files.write(new File(localDir, "up.txt").toPath(), "up".getBytes());
		try (FtpTestSupport s = new FtpTestSupport(root)) {
			s.connect("ftp");
			LocalBrowserFragment local = s.openLocal(localDir);

			s.select("dl", "x.txt");
			assertTrue(s.clickMenu(R.id.remote_download_item));
			Dialog exists = FtpTestSupport.waitForDialog(s.activity.getString(R.string.file_exists));
			((RadioButton) exists.findViewById(R.id.replace_radio_button)).setChecked(true);
			FtpTestSupport.clickButton(exists, DialogInterface.BUTTON_POSITIVE);
			s.waitIdle();
			assertEquals("one", FtpTestSupport.read(new File(localDir, "dl/in/f1.txt")));
			assertEquals("remote", FtpTestSupport.read(new File(localDir, "x.txt")));

			local.reload2();
			FtpTestSupport.waitUntil(new FtpTestSupport.Check() { public boolean ok() { return !local.checkBusy(false); } });
			local.getAdapter().deselectAll();
			local.getAdapter().select(local.getAdapter().findByName("up.txt"));
			local.getAdapter().toggleSelection(local.getAdapter().findByName("upd"));
			assertTrue(s.clickMenu(1, R.id.local_upload_item));
			s.waitIdle();
			assertEquals("up", FtpTestSupport.read(new File(root, "up.txt")));
			assertEquals("two", FtpTestSupport.read(new File(root, "upd/u2.txt")));
			assertTrue(s.names().contains("upd"));
		}
	}
}
