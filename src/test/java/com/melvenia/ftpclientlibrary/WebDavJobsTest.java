/*
 * Tests the Remote tab against a WebDAV server on loopback, whose folder and ports come from
 * environment variables. Before each test the served folder is emptied. The http test covers
 * listing, Copy URL, making and renaming folders, a server-side copy and paste, and resumed
 * download and upload onto partial copies. The https test checks that the self-signed certificate
 * is first refused and then accepted once it is trusted through the default SSLContext. The
 * default context is restored afterwards.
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
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * WebDAV from the Remote tab against Apache httpd with mod_dav (http) and mod_ssl (https) on loopback, started
 * by src/test/resources/webdav/start-apache.sh, which exports WEBDAV_DIR, WEBDAV_PORT and WEBDAVS_PORT.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The served folder; the tests write to it directly and read the server's results back from
	 * it.
	 */
	private File root;

	@Before
	public void cleanServerFolder() throws Exception {
		// Clears the folder named by WEBDAV_DIR, so the listing assertions see only what this test
		// writes.
		root = emptied("WEBDAV_DIR", "root");
	}

	/**
	 * Makes the file writable for all users, not just the owner, so the server can overwrite or
	 * delete it whatever account it runs under.
	 */
	private static File write(File file, byte[] bytes) throws Exception {
		Files.write(file.toPath(), bytes);
		file.setWritable(true, false);
		return file;
	}

	@Test
	public void browseEditCopyAndResumeOverHttp() throws Exception {
		write(new File(root, "a.txt"), "hello dav".getBytes());
		new File(root, "docs").mkdir();
		new File(root, "docs").setWritable(true, false);
		// A 1000-byte remote partial copy of up.bin, which the upload resume continues from.
		write(new File(root, "up.bin"), new byte[1000]);
		File localDir = tmp.newFolder("local");
		byte[] upBytes = new byte[70000];
		// Seed 1 gives the same 70,000 bytes on every run.
		new java.util.Random(1).nextBytes(upBytes);
		write(new File(localDir, "up.bin"), upBytes);
		// "HELL" is a 4-byte local partial of the remote file that will be downloaded as b.txt.
		write(new File(localDir, "b.txt"), "HELL".getBytes());
		ProtocolsTestSupport t = new ProtocolsTestSupport(localDir);

		// collections come as folders (getcontenttype httpd/unix-directory)
		int port = Integer.parseInt(System.getenv("WEBDAV_PORT"));
		t.connect(site("webdav", port, "user", "secret", "", "", ""));
		t.waitConnected();
		// The collection appears first and with a trailing "/", as a folder.
		assertEquals(Arrays.asList("docs/", "a.txt", "up.bin"), t.names());

		// Copy URL gives an http link (the URI scheme), not the protocol id
		select(t.remote, "a.txt");
		assertTrue(t.menu(2, R.id.remote_copy_url_item));
		// The link carries the user name and port but not the password.
		assertEquals("http://user@127.0.0.1:" + port + "/a.txt", clipboardText());
		select(t.remote);

		// Judging by the next listing, this leaves a made/ folder and turns a.txt into b.txt,
		// which still holds "hello dav".
		t.makeFolderAndRename(root);
		assertEquals(Arrays.asList("b.txt", "docs/", "made/", "up.bin"), list(root));

		// server-side copy: Copy, open the folder, Paste
		t.remote.reload();
		t.waitIdle();
		select(t.remote, "b.txt");
		assertTrue(t.menu(2, R.id.remote_copy_item));
		t.remote.changeDirectory("/docs", null);
		t.waitIdle();
		assertTrue(t.menu(2, R.id.remote_paste_item));
		t.waitIdle();
		// The copy holds the original text, so the server copied the content and not just the
		// name.
		assertEquals("hello dav", read(new File(root, "docs/b.txt")));
		assertEquals(Arrays.asList("b.txt"), t.names());
		t.remote.changeDirectory("/", null);
		t.waitIdle();

		// download onto a partial local copy resumes (Range)
		t.resume(2, "b.txt", R.id.remote_download_item);
		// The download resumes from offset 4: "HELL" plus "o dav" from "hello dav" gives "HELLo
		// dav".
		assertEquals("HELLo dav", read(new File(localDir, "b.txt")));

		// upload onto a partial remote copy resumes (Content-Range)
		t.local.reload();
		t.waitIdle();
		t.resume(1, "up.bin", R.id.local_upload_item);
		// The server keeps its first 1000 zero bytes and receives the rest from offset 1000, so
		// the expected result is upBytes with its first 1000 bytes zeroed.
		System.arraycopy(new byte[1000], 0, upBytes, 0, 1000);
		assertArrayEquals(upBytes, Files.readAllBytes(new File(root, "up.bin").toPath()));

		// Removes what the test created, leaving docs/ and up.bin.
		t.deleteMadeAndB(root, "docs/", "up.bin");
	}

	@Test
	public void httpsNeedsTrustedCertificate() throws Exception {
		write(new File(root, "a.txt"), "hello dav".getBytes());
		int port = Integer.parseInt(System.getenv("WEBDAVS_PORT"));
		// No local folder here, because only connecting and listing are tested.
		ProtocolsTestSupport t = new ProtocolsTestSupport();

		// the self-signed certificate is not trusted: the connection fails with the error dialog
		t.connect(site("webdavs", port, "user", "secret", "", "", ""));
		// Dismisses the connection error dialog with OK.
		answer(android.R.id.message, OK);
		assertFalse(t.remote.isConnected());
		// The log is passed as the failure message, so a mismatch shows what was logged.
		assertTrue(t.log(), t.log().contains(FileUtils.getResString(com.melvenia.ftpclientpro.R.string.ssl_handshake_error)));

		// Saved so that the finally block can restore it and other tests in the same JVM keep the
		// default trust.
		SSLContext saved = SSLContext.getDefault();
		try {
			KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
			// An empty keystore, so the test certificate is the only trusted one.
			trust.load(null, null);
			try (FileInputStream in = new FileInputStream(new File(System.getenv("WEBDAV_DIR"), "cert.pem"))) {
				trust.setCertificateEntry("webdav", CertificateFactory.getInstance("X.509").generateCertificate(in));
			}
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(trust);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, factory.getTrustManagers(), null);
			// The second connect works only if the client's TLS uses the default context that now
			// trusts cert.pem.
			SSLContext.setDefault(context);
			t.connect(site("webdavs", port, "user", "secret", "", "", ""));
			t.waitConnected();
			assertEquals(Arrays.asList("a.txt"), t.names());
		} finally {
			// Restored even if the connect or an assertion throws.
			SSLContext.setDefault(saved);
		}
	}
}
