/*
 * Runs a RemoteClient against the in-process FtpTestServer over each listener and several Site
 * settings. It uploads, lists and downloads data, then compares bytes, sizes and minute-rounded
 * times. A second test covers offset transfers in both directions, setting a remote time, and
 * commands that fail on missing paths.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;

/** Rules of the FTP engine the Remote tab rests on: data connection variants, resume, timestamps, refusals. */
@RunWith(RobolectricTestRunner.class)
public class FtpEngineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The four flags go to the Site's passive, forced-LIST, compression and AUTH-first positions.
	 * The time zone here is the one the LIST time check below relies on.
	 */
	private static Site site(String scheme, int port, boolean passive, boolean forceList, boolean compress, boolean authFirst) {
		return new Site("engine", ClientApplication.getInstance().findProtocolByScheme(scheme), "127.0.0.1", port,
				FtpTestServer.USER, FtpTestServer.PASSWORD, "", false, "", "", passive, Site.SecurityMode.REQUIRE_SECURE,
				false, forceList, "Europe/Berlin", "UTF-8", "", compress, "", "", false, false, authFirst, 0, "", 0, "", "");
	}

	private static RemoteClient connect(Site site) throws Exception {
		// Creates the protocol's client by reflection, so each client class needs an accessible
		// no-argument constructor.
		RemoteClient client = site.getProtocol().getClientClass().newInstance();
		client.connect(site);
		return client;
	}

	/** Passive/active, PROT P (known certificate, no dialog), MODE Z, LIST instead of MLSD, AUTH before FEAT. */
	@Test
	public void dataConnectionVariants() throws Exception {
		File root = tmp.newFolder("root");
		File local = tmp.newFile("local.bin");
		byte[] data = new byte[100000];
		// A fixed seed makes the 100000 bytes the same on every run.
		new java.util.Random(1).nextBytes(data);
		Files.write(local.toPath(), data);
		try (FtpTestServer server = FtpTestServer.start(root)) {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			try (InputStream in = getClass().getResourceAsStream("/ftp-test-keystore.jks")) {
				keyStore.load(in, FtpTestServer.PASSWORD.toCharArray());
			}
			Certificate certificate = keyStore.getCertificate("ftp");
			for (int port : new int[] {server.explicitPort, server.implicitPort}) {
				// Stores the certificate's SHA-1 fingerprint for both TLS ports, so the secure
				// sites connect without a certificate prompt.
				ClientApplication.getInstance().getStore().insertFingerprint("127.0.0.1", port, CryptoUtil.digestToHex(certificate.getEncoded(), "SHA-1", ":"));
			}
			// Five combinations: passive; active with LIST; passive with compression; explicit TLS
			// with AUTH first; and implicit TLS with active mode, LIST and compression.
			Site[] sites = {
				site("ftp", server.plainPort, true, false, false, false),
				site("ftp", server.plainPort, false, true, false, false),
				site("ftp", server.plainPort, true, false, true, false),
				site("ftpse", server.explicitPort, true, false, false, true),
				site("ftps", server.implicitPort, false, true, true, false),
			};
			for (int i = 0; i < sites.length; i++) {
				String name = "u" + i + ".bin";
				RemoteClient client = connect(sites[i]);
				try (FileInputStream in = new FileInputStream(local)) {
					assertTrue(client.upload(in, "/" + name, 0, (long) data.length, null, null));
				}
				assertArrayEquals(data, Files.readAllBytes(new File(root, name).toPath()));
				FtpEntry[] entries = client.listFiles("/", null);
				FtpEntry entry = null;
				for (FtpEntry e : entries) {
					if (e.getName().equals(name)) entry = e;
				}
				assertEquals(Long.valueOf(data.length), entry.getSize());
				// MLSD times are UTC; LIST times are read in the site's time zone (this server writes UTC)
				long modified = new File(root, name).lastModified();
				// Example: for a summer file, a LIST time read as Berlin local time lies two hours
				// (7200000 ms) before the true UTC time, so that offset is subtracted.
				long shift = sites[i].isForceList() ? java.util.TimeZone.getTimeZone("Europe/Berlin").getOffset(modified) : 0;
				// Times are compared in whole minutes, since listing times may lack seconds.
				assertEquals((modified - shift) / 60000, entry.getModified() / 60000);
				File back = tmp.newFile("back" + i);
				try (FileOutputStream out = new FileOutputStream(back)) {
					assertTrue(client.download("/" + name, out, 0, null));
				}
				assertArrayEquals(data, Files.readAllBytes(back.toPath()));
				client.disconnect();
			}
		}
	}

	/** REST before RETR/STOR resumes both ways; MFMT sets the time; refused commands answer false; raw reply text. */
	@Test
	public void resumeTimestampsAndRefusals() throws Exception {
		File root = tmp.newFolder("root");
		write(new File(root, "r.txt"), "0123456789");
		write(new File(root, "part.txt"), "01234");
		File local = tmp.newFile("full.txt");
		Files.write(local.toPath(), "0123456789".getBytes());
		try (FtpTestServer server = FtpTestServer.start(root)) {
			RemoteClient client = connect(site("ftp", server.plainPort, true, false, false, false));
			File partial = tmp.newFile("partial.txt");
			Files.write(partial.toPath(), "0123".getBytes());
			// Appending to the four-byte local file while downloading from offset 4 adds 456789,
			// giving the full ten digits.
			try (FileOutputStream out = new FileOutputStream(partial, true)) {
				assertTrue(client.download("/r.txt", out, 4, null));
			}
			assertEquals("0123456789", read(partial));

			try (FileInputStream in = new FileInputStream(local)) {
				// The input is advanced to match offset 5, so the five-byte remote file gets 56789
				// appended.
				in.skip(5);
				assertTrue(client.upload(in, "/part.txt", 5, 10L, null, null));
			}
			assertEquals("0123456789", read(new File(root, "part.txt")));

			assertTrue(client.supportsModifiedTime());
			// The time is a whole number of seconds, so it can be compared exactly with the file's
			// lastModified.
			assertTrue(client.setFileModifiedTime("/r.txt", 946684800000L));
			assertEquals(946684800000L, new File(root, "r.txt").lastModified());

			// Missing paths must yield false rather than an exception.
			assertFalse(client.removeDirectory("/missing"));
			assertFalse(client.deleteFile("/missing.txt"));
			assertFalse(client.changeDirectory("/missing"));
			// Returns the raw reply text, whose leading code is checked.
			assertTrue(client.sendRawCommand("NOOP").startsWith("200"));
			client.disconnect();
		}
	}
}
