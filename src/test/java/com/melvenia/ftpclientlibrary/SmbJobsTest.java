package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.ProtocolsTestSupport.*;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeNotNull;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * SMB1 (jcifs 1.3.17) from the Remote tab against Samba on loopback, started by
 * src/test/resources/smb/start-samba.sh, which exports SMB_DIR and SMB_PORT (share "share", user/secret or guest).
 */
@RunWith(RobolectricTestRunner.class)
public class SmbJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File share;

	@Before
	public void cleanShare() throws Exception {
		assumeNotNull(System.getenv("SMB_DIR"));
		share = new File(System.getenv("SMB_DIR"), "share");
		for (File f : share.listFiles()) {
			delete(f);
		}
	}

	private static void delete(File f) {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				delete(c);
			}
		}
		f.delete();
	}

	@Test
	public void userLoginBrowseEditAndTransfer() throws Exception {
		Files.write(new File(share, "a.txt").toPath(), "hello smb".getBytes());
		new File(share, "docs").mkdir();
		File localDir = tmp.newFolder("local");
		Files.write(new File(localDir, "up.txt").toPath(), "uploaded".getBytes());
		ProtocolsTestSupport t = new ProtocolsTestSupport();
		t.local.navigateTo(localDir.getAbsolutePath());
		t.waitIdle();

		t.connect(site("smb", Integer.parseInt(System.getenv("SMB_PORT")), "user", "secret", "/share", "", "TESTGROUP"));
		t.waitConnected();
		assertEquals(Arrays.asList("docs/", "a.txt"), t.names());

		assertTrue(t.menu(2, R.id.remote_new_folder_item));
		answer(R.id.edit_text, OK, R.id.edit_text, "made");
		t.waitIdle();
		assertTrue(new File(share, "made").isDirectory());

		select(t.remote, "a.txt");
		t.menu(2, R.id.remote_rename_item);
		answer(R.id.edit_text, OK, R.id.edit_text, "b.txt");
		t.waitIdle();

		t.remote.reload();
		t.waitIdle();
		select(t.remote, "b.txt");
		t.menu(2, R.id.remote_download_item);
		t.waitIdle();
		assertEquals("hello smb", new String(Files.readAllBytes(new File(localDir, "b.txt").toPath())));

		t.local.reload();
		t.waitIdle();
		select(t.local, "up.txt");
		assertTrue(t.menu(1, R.id.local_upload_item));
		t.waitIdle();
		assertEquals("uploaded", new String(Files.readAllBytes(new File(share, "up.txt").toPath())));

		select(t.remote, "made", "b.txt");
		t.menu(2, R.id.remote_delete_item);
		answer(android.R.id.message, OK);
		t.waitIdle();
		assertEquals(Arrays.asList("docs/", "up.txt"), list(share));
		assertEquals(Arrays.asList("docs/", "up.txt"), t.names());
	}

	@Test
	public void guestLoginListsTheShare() throws Exception {
		Files.write(new File(share, "g.txt").toPath(), "guest".getBytes());
		ProtocolsTestSupport t = new ProtocolsTestSupport();
		t.connect(site("smb", Integer.parseInt(System.getenv("SMB_PORT")), "", "", "/share", "", ""));
		t.waitConnected();
		assertEquals(Arrays.asList("g.txt"), t.names());
	}
}
