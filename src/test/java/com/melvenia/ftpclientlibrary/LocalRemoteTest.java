/*
 * Runs the Local tab against an Apache FtpServer started in-process on 127.0.0.1. The server has
 * one user with write permission whose home is a temporary folder. connect() opens a site pointing
 * at that server and at the local root, waits until the session and both tabs are idle, then
 * switches tabs. Each test then checks a Local feature that needs the session, and the @After
 * method disconnects and stops the server.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** Local tab against a loopback FTP server: upload hand-off, compare, synchronized browsing. */
@RunWith(RobolectricTestRunner.class)
public class LocalRemoteTest {
	/**
	 * The rule deletes the served folder after each test, so every test starts with an empty
	 * remote side.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * These fields stay null until connect() runs, which is why stop() checks each one.
	 */
	private FtpServer server;
	private File served;
	private LocalTestSupport s;
	private RemoteBrowserFragment remote;

	/** Serves a fresh folder on 127.0.0.1 and connects the Remote tab as the Sites tab does. */
	private void connect(File localRoot, boolean sync) throws Exception {
		served = tmp.newFolder("served");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port. The real port is read back from the started
		// server further down, since it is only known after binding.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(served.getPath());
		// Write permission is needed for the upload and for creating the missing remote folder.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
		int port = factory.getListener("default").getPort();

		s = new LocalTestSupport(localRoot);
		remote = fragment(s.activity, RemoteBrowserFragment.class);
		// The site passes localRoot and "/" as its folder strings and carries the sync flag, which
		// the synchronized browsing test depends on.
		fragment(s.activity, SitesFragment.class).openSite(new Site("test", ClientApplication.getInstance().findProtocolByScheme("ftp"), "127.0.0.1", port,
				"user", "secret", "", false, localRoot.getPath(), "/", true, Site.SecurityMode.PREFER_SECURE, false, false,
				"UTC", "UTF-8", "", false, "", "", false, sync, false, 0, "", 0, "", ""));
		// Opening a site loads both tabs, so the wait covers the remote session and the local
		// tab's busy state.
		waitUntil(() -> remote.isSessionActive() && !remote.checkBusy(false) && !s.local.checkBusy(false));
		s.activity.selectTab(1);
		idle();
	}

	/**
	 * With synchronized browsing one tap moves both tabs, so assertions must wait for both to
	 * finish.
	 */
	private void waitBothIdle() {
		waitUntil(() -> !remote.checkBusy(false) && !s.local.checkBusy(false));
	}

	@After
	public void stop() {
		if (remote != null) {
			remote.disconnectQuietly();
		}
		if (server != null) {
			server.stop();
		}
	}

	/** With a session, Upload hands the selection to the Remote tab; Add to queue queues it. */
	@Test
	public void uploadAndAddToQueue() throws Exception {
		File root = LocalTestSupport.root();
		LocalTestSupport.write(root, "up.txt", "data");
		LocalTestSupport.write(root, "later.txt", "data");
		connect(root, false);
		s.longPress("up.txt");
		assertTrue(s.click(R.id.local_upload_item));
		// "data" is 4 bytes, so a length of 4 means the upload wrote the whole file.
		waitUntil(() -> new File(served, "up.txt").length() == 4 && !remote.checkBusy(false));

		// Back clears the first selection so the next long press starts a new one.
		s.activity.onBackPressed();
		s.longPress("later.txt");
		assertTrue(s.click(R.id.local_add_to_queue_item));
		final TransferQueue queue = ClientApplication.getInstance().getTransferQueue();
		waitUntil(() -> queue.getItems().length == 1);
		// Add to queue does not transfer; it leaves one UPLOAD item named after the file.
		assertEquals(TransferQueue.RemoteSource.UPLOAD, queue.getItems()[0].getType());
		assertEquals("later.txt", queue.getItems()[0].getConnection().getName());
		s.waitIdle();
	}

	/** Compare selects what is missing remotely or differs in size. */
	@Test
	public void compareSelectsDifferences() throws Exception {
		File root = LocalTestSupport.root();
		LocalTestSupport.write(root, "same.txt", "1234");
		LocalTestSupport.write(root, "diff.txt", "1234");
		LocalTestSupport.write(root, "only.txt", "1");
		connect(root, false);
		// The remote files are written after connecting, so the listing has to be reloaded and
		// awaited (2 entries) before comparing.
		LocalTestSupport.write(served, "same.txt", "abcd");
		LocalTestSupport.write(served, "diff.txt", "abc");
		remote.reload();
		waitUntil(() -> remote.getAdapter().getCount() == 2);
		assertTrue(s.click(R.id.local_compare_item));
		// same.txt is 4 bytes on both sides (the contents differ but are not compared), diff.txt
		// is 4 against 3, and only.txt is missing remotely. That leaves diff.txt and only.txt
		// selected.
		assertEquals(Arrays.asList("diff.txt", "only.txt"), LocalBrowseTest.names(s.local.getAdapter().getSelectedSorted()));
	}

	/** With synchronized browsing, opening a folder and going up move both tabs; a missing remote folder is offered for creation. */
	@Test
	public void synchronizedBrowsing() throws Exception {
		File root = LocalTestSupport.root();
		// "both" exists on both sides after the reload; "localonly" never exists remotely, which
		// triggers the create prompt.
		new File(root, "both").mkdir();
		new File(root, "localonly").mkdir();
		connect(root, true);
		new File(served, "both").mkdir();
		remote.reload();
		s.waitIdle();
		TestHost.waitIdle(remote);

		s.tap("both");
		waitBothIdle();
		assertEquals(new File(root, "both").getPath(), s.local.getCurrentPath());
		assertEquals("/both", remote.getCurrentPath());
		// Going up locally moves the remote tab up to "/" as well.
		s.local.getParentButton().performClick();
		waitBothIdle();
		assertEquals(root.getPath(), s.local.getCurrentPath());
		assertEquals("/", remote.getCurrentPath());

		s.tap("localonly");
		Dialog ask = waitForDialog(null);
		assertEquals("The remote folder /localonly does not exist. Create it?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		press(ask, DialogInterface.BUTTON_POSITIVE); // Create
		// Creating the folder and entering it happen after the dialog, so the wait also checks
		// that the remote path reached "/localonly".
		waitUntil(() -> "/localonly".equals(remote.getCurrentPath()) && !remote.checkBusy(false) && !s.local.checkBusy(false));
		assertTrue(new File(served, "localonly").isDirectory());
		assertEquals(new File(root, "localonly").getPath(), s.local.getCurrentPath());
	}
}
