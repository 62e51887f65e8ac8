/*
 * Runs SMB jobs from the Remote tab against a Samba server whose share folder and port come from
 * the SMB_DIR and SMB_PORT environment variables. Before each test the share folder is emptied,
 * and files are then seeded straight on disk. Each test connects through ProtocolsTestSupport and
 * checks listings, edits and transfers by reading the share folder itself.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.ProtocolsTestSupport.*;
import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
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
		share = emptied("SMB_DIR", "share");
	}

	@Test
	public void userLoginBrowseEditAndTransfer() throws Exception {
		write(new File(share, "a.txt"), "hello smb");
		new File(share, "docs").mkdir();
		File localDir = tmp.newFolder("local");
		write(new File(localDir, "up.txt"), "uploaded");
		ProtocolsTestSupport t = new ProtocolsTestSupport(localDir);

		// The site logs in as user/secret on "/share" in domain TESTGROUP; the listing shows
		// folders first, with a trailing slash.
		t.connect(site("smb", Integer.parseInt(System.getenv("SMB_PORT")), "user", "secret", "/share", "", "TESTGROUP"));
		t.waitConnected();
		assertEquals(Arrays.asList("docs/", "a.txt"), t.names());

		t.makeFolderAndRename(share);

		t.remote.reload();
		t.waitIdle();
		select(t.remote, "b.txt");
		// After makeFolderAndRename, b.txt holds a.txt's text, and the download copies it into the
		// local folder.
		t.menu(2, R.id.remote_download_item);
		t.waitIdle();
		assertEquals("hello smb", read(new File(localDir, "b.txt")));

		t.local.reload();
		t.waitIdle();
		select(t.local, "up.txt");
		assertTrue(t.menu(1, R.id.local_upload_item));
		t.waitIdle();
		assertEquals("uploaded", read(new File(share, "up.txt")));

		t.deleteMadeAndB(share, "docs/", "up.txt");
	}

	@Test
	public void guestLoginListsTheShare() throws Exception {
		write(new File(share, "g.txt"), "guest");
		ProtocolsTestSupport t = new ProtocolsTestSupport();
		// An empty user and password log in as guest.
		t.connect(site("smb", Integer.parseInt(System.getenv("SMB_PORT")), "", "", "/share", "", ""));
		t.waitConnected();
		assertEquals(Arrays.asList("g.txt"), t.names());
	}
}
