/*
 * Before each test, starts Apache MINA SSHD on loopback with a fresh EC host key and an SFTP
 * subsystem rooted in the srv folder. It accepts the password login user/secret or a key listed in
 * an authorized_keys file, and both authenticators count attempts in logins. The first test logs
 * in by password after accepting an unknown host key. It then browses, makes and renames entries,
 * and changes mode and ownership. It also resumes a partial download and a partial upload, keeping
 * mtimes, and deletes. The second test refuses a changed host key before any login, then accepts
 * it and logs in with a private key.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.ProtocolsTestSupport.*;
import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import android.view.View;

import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/** SFTP from the Remote tab against an in-process Apache MINA SSHD server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SftpJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SshServer sshd;
	private File root;
	private File keys;
	/**
	 * Bumped by both authenticators, so a test can tell whether any login attempt reached the
	 * server.
	 */
	private final AtomicInteger logins = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		root = tmp.newFolder("srv");
		write(new File(root, "a.txt"), "hello sftp");
		new File(root, "docs").mkdir();
		keys = tmp.newFile("authorized_keys");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, which the tests read back with getPort.
		sshd.setPort(0);
		// The host key is generated fresh for each run, so its fingerprint is new to every run.
		sshd.setKeyPairProvider(KeyPairProvider.wrap(generator.generateKeyPair()));
		sshd.setPasswordAuthenticator((user, password, session) -> {
			logins.incrementAndGet();
			return "user".equals(user) && "secret".equals(password);
		});
		// Public-key logins are checked against the keys file, which is empty until the second
		// test writes a key.
		AuthorizedKeysAuthenticator authorized = new AuthorizedKeysAuthenticator(keys.toPath());
		sshd.setPublickeyAuthenticator((user, key, session) -> {
			logins.incrementAndGet();
			return authorized.authenticate(user, key, session);
		});
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// The SFTP root "/" maps to the srv folder, so the site path /docs is srv/docs.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		sshd.start();
	}

	@After
	public void stopServer() throws Exception {
		sshd.stop(true);
	}

	@Test
	public void passwordLoginHostKeyBrowseEditAndTransfer() throws Exception {
		File localDir = tmp.newFolder("local");
		File up = new File(localDir, "up.bin");
		// 70000 seeded random bytes, while the server already holds a 1000-byte zero file of the
		// same name as a partial copy.
		byte[] upBytes = new byte[70000];
		new java.util.Random(1).nextBytes(upBytes);
		Files.write(up.toPath(), upBytes);
		up.setLastModified(1500000000000L);
		Files.write(new File(root, "up.bin").toPath(), new byte[1000]);
		// A 4-byte local head of b.txt: resuming fetches from byte 4 onward, so "HELL" plus "o
		// sftp" gives "HELLo sftp".
		write(new File(localDir, "b.txt"), "HELL");
		ProtocolsTestSupport t = new ProtocolsTestSupport(localDir);

		// unknown host key: the dialog asks (no "changed" line), accepting stores the fingerprint
		t.connect(site("sftp", sshd.getPort(), "user", "secret", "", "", ""));
		// For an unknown key the dialog's changed-key line is hidden.
		assertEquals(View.GONE, answer(R.id.sha1_fingerprint_text_view, OK).findViewById(R.id.overview_text_view).getVisibility());
		t.waitConnected();
		assertNotNull(ClientApplication.getInstance().getStore().getFingerprint("127.0.0.1", sshd.getPort()));
		// Folders come first and carry a trailing slash.
		assertEquals(Arrays.asList("docs/", "a.txt", "up.bin"), t.names());

		t.makeFolderAndRename(root);
		assertTrue(t.names().contains("made/"));
		// After the helper runs, the server holds made and b.txt, and a.txt is gone.
		assertEquals(Arrays.asList("b.txt", "docs/", "made/", "up.bin"), list(root));

		t.remote.reload();
		t.waitIdle();
		select(t.remote, "b.txt");
		assertTrue(t.menu(2, R.id.remote_permissions_item));
		answer(R.id.octalEditText, OK, R.id.octalEditText, "640");
		t.waitIdle();
		// 640 gives owner rw-, group r-- and others ---.
		assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(root, "b.txt").toPath())));

		select(t.remote, "b.txt");
		assertTrue(t.menu(2, R.id.remote_ownership_item));
		answer(R.id.owner_edit_text, OK, R.id.owner_edit_text, "1", R.id.group_edit_text, "2");
		t.waitIdle();
		// The unix attribute view exposes numeric uid and gid, so the owner 1 and group 2 typed in
		// the dialog read back as numbers.
		assertEquals(1, Files.getAttribute(new File(root, "b.txt").toPath(), "unix:uid"));
		assertEquals(2, Files.getAttribute(new File(root, "b.txt").toPath(), "unix:gid"));

		// download onto a partial local copy: resume, the remote mtime kept
		new File(root, "b.txt").setLastModified(1400000000000L);
		t.remote.reload();
		t.waitIdle();
		t.resume(2, "b.txt", R.id.remote_download_item);
		assertEquals(t.log(), "HELLo sftp", read(new File(localDir, "b.txt")));
		assertEquals(1400000000000L, new File(localDir, "b.txt").lastModified());

		// upload onto a partial remote copy: resume, the local mtime kept
		t.local.reload();
		t.waitIdle();
		t.resume(1, "up.bin", R.id.local_upload_item);
		// Resume keeps the first 1000 remote bytes, which are zeros, and appends the rest, so the
		// expected file is the local bytes with their first 1000 zeroed.
		System.arraycopy(new byte[1000], 0, upBytes, 0, 1000);
		assertArrayEquals(upBytes, Files.readAllBytes(new File(root, "up.bin").toPath()));
		assertEquals(1500000000000L, new File(root, "up.bin").lastModified());

		t.deleteMadeAndB(root, "docs/", "up.bin");
	}

	@Test
	public void changedHostKeyRefusedThenPrivateKeyLogin() throws Exception {
		// JSch makes an ECDSA pair: the private half goes to id_ecdsa for the site, and the public
		// half goes into the keys file the server checks.
		com.jcraft.jsch.KeyPair pair = com.jcraft.jsch.KeyPair.genKeyPair(new com.jcraft.jsch.JSch(), com.jcraft.jsch.KeyPair.ECDSA, 256);
		File key = tmp.newFile("id_ecdsa");
		pair.writePrivateKey(key.getAbsolutePath());
		pair.writePublicKey(keys.getAbsolutePath(), "test");
		SiteDatabase store = ClientApplication.getInstance().getStore();
		// A stored fingerprint that does not match the freshly generated host key.
		store.insertFingerprint("127.0.0.1", sshd.getPort(), "00:11");
		ProtocolsTestSupport t = new ProtocolsTestSupport();

		// a stored fingerprint that differs: the dialog says the key changed; refusing aborts
		// before any login reaches the server
		t.connect(site("sftp", sshd.getPort(), "user", "", "/docs", key.getAbsolutePath(), ""));
		assertEquals(View.VISIBLE, answer(R.id.sha1_fingerprint_text_view, CANCEL).findViewById(R.id.overview_text_view).getVisibility());
		waitUntil(() -> !t.remote.isConnected());
		assertEquals("00:11", store.getFingerprint("127.0.0.1", sshd.getPort()));
		// Refusing the changed key ends the connection before either authenticator runs.
		assertEquals(0, logins.get());

		// accepting replaces it; the key file logs in (no password) and opens the site's folder
		t.connect(site("sftp", sshd.getPort(), "user", "", "/docs", key.getAbsolutePath(), ""));
		answer(R.id.sha1_fingerprint_text_view, OK);
		t.waitConnected();
		// Logged in by key alone, starting in the site's /docs folder.
		assertEquals("/docs", t.remote.getCurrentPath());
		// Accepting replaced the stored fingerprint.
		assertNotEquals("00:11", store.getFingerprint("127.0.0.1", sshd.getPort()));
	}
}
