/*
 * Robolectric tests of the site store and its credential encryption. Without an app password,
 * credentials sit in the database encrypted with the default key. Once storePassword and
 * verifyChallenge succeed, reencryptCredentials moves them to the key from
 * settings().getSecretKey(). A fresh process then cannot read or add sites until verifyChallenge
 * succeeds again. The tests also cover Parcel and database round trips, protocol lookup by scheme,
 * and export and import through plain or gzip files, using the statically imported helpers.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.SitesTestSupport.*;
import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.util.Pair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/** Stored credentials encrypted (locked until the app password is given), and the store's rules. */
@RunWith(RobolectricTestRunner.class)
public class SitesStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void withAnAppPasswordSitesReadOnlyAfterUnlock() {
		Site site = site("A", "ftp", "u", false);
		store().insertSite(site);
		storePassword("master");
		assertTrue(settings().verifyChallenge("master"));
		// A null old key stands for the default key the rows were written under; the last test
		// passes null as the new key to go back.
		store().reencryptCredentials(null, settings().getSecretKey()); // what setting the password does

		// Running onCreate again acts as a process restart, so the unlocked key is lost and every
		// read or insert fails until the password is given again.
		RuntimeEnvironment.getApplication().onCreate(); // a new process: the key is gone
		assertNull(store().getSites());
		assertFalse(store().insertSite(site("B", "ftp", "u", false)));
		// With the store locked, the activity finishes at once and hands over to PasswordActivity
		// instead of showing sites.
		MainActivity locked = launch((Intent) null); // finishes in onCreate: destroyed, no onStart
		assertTrue(locked.isFinishing());
		assertEquals(PasswordActivity.class.getName(), shadowOf(locked).getNextStartedActivity().getComponent().getClassName());
		assertFalse(settings().verifyChallenge("wrong"));
		assertNull(store().getSite("A"));

		assertTrue(settings().verifyChallenge("master"));
		// After a successful challenge the key is back, so a list built from an intent carrying
		// the application's random key as its security token shows the single stored site.
		SitesTestSupport t = new SitesTestSupport(new Intent(Intent.ACTION_MAIN).putExtra(IntentKeys.extraSecurityToken, ClientApplication.getInstance().getRandomKey()));
		assertEquals(1, t.list().getCount());
		assertEquals(site, store().getSite("A"));
	}

	/** Nine booleans in four patterns: every pair differs in one of them, so any swap of two is seen. */
	@Test
	public void siteParcelAndDatabaseRoundTripKeepEveryFieldInItsPlace() {
		for (int bit = 0; bit < 4; bit++) {
			boolean[] b = new boolean[9];
			for (int i = 0; i < 9; i++) {
				// Field i gets code i+1 from 1 to 9, and pass bit takes one bit of it. For bit 0,
				// fields 0, 2, 4, 6 and 8 are true; for bit 1, fields 1, 2, 5 and 6. No two codes
				// are equal, so any two fields differ in at least one pass.
				b[i] = ((i + 1) >> bit & 1) == 1;
			}
			Site site = new Site("n" + bit, ClientApplication.getInstance().findProtocolByScheme("sftp"), "host", 2222, "user", "password",
					"account", b[0], "/local", "/remote", b[1], Site.SecurityMode.PREFER_INSECURE, b[2], b[3], "Europe/Paris", "UTF-8",
					"notes", b[4], "/key", "domain", b[5], b[6], b[7], 3, "proxyhost", 1080, "proxyuser", "proxypassword");
			Parcel parcel = Parcel.obtain();
			site.writeToParcel(parcel, 0);
			// The position is reset so createFromParcel reads from the start rather than past what
			// was written.
			parcel.setDataPosition(0);
			Site parcelled = Site.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			assertEquals(site, parcelled);
			assertTrue(store().insertSite(site));
			Site stored = store().getSite("n" + bit);
			assertEquals(site, stored);
			assertEquals(b[5], stored.isPreserveFileModificationTime());
			assertEquals(b[6], stored.isSynchronizedBrowsing());
		}
		// The string fields of the first site are checked by their getters as well as through
		// equals.
		Site s = store().getSite("n0");
		assertEquals("proxyhost", s.getProxyHost());
		assertEquals("/key", s.getPrivateKey());
		assertEquals("Europe/Paris", s.getTimeZone());
		assertEquals("domain", s.getDomain());
		assertEquals(Site.SecurityMode.PREFER_INSECURE, s.getTransferSecurity());
	}

	@Test
	public void protocolLookupByIdOrUriSchemeAndImportOfUnknownProtocols() throws Exception {
		ClientApplication app = ClientApplication.getInstance();
		String[][] table = {{"ftp", "21"}, {"ftps", "990"}, {"ftpse", "21"}, {"sftp", "22"}, {"smb", "445"}, {"webdav", "80"}, {"webdavs", "443"}};
		for (String[] row : table) {
			assertEquals(Integer.parseInt(row[1]), app.findProtocolByScheme(row[0]).getDefaultPort());
			assertTrue(row[0], app.findProtocolByScheme(row[0]).hasHandler());
		}
		// Lookup ignores case and maps the aliases "ftpes" and "https"; an unknown scheme gives
		// null rather than a default.
		assertEquals("ftpse", app.findProtocolByScheme("ftpes").getScheme());
		assertEquals("ftps", app.findProtocolByScheme("FTPS").getScheme());
		assertEquals("webdavs", app.findProtocolByScheme("https").getScheme());
		assertNull(app.findProtocolByScheme("gopher"));
		assertFalse(app.hasProtocol(null));

		// A name containing '=' checks that export and import keep everything after the first '='
		// as the value.
		Site site = site("a=1", "ftpse", "u", false);
		store().insertSite(site);
		File file = tmp.newFile("sites.gz");
		// The ".gz" name makes the export gzip-compressed, so the reader below unzips it. The
		// return value is the number of sites written.
		assertEquals(1, (int) store().exportSites(file.getPath()));
		File twice = tmp.newFile("sites.txt");
		try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(new java.util.zip.GZIPInputStream(new java.io.FileInputStream(file))));
				FileWriter w = new FileWriter(twice)) {
			String block = "";
			for (String line; (line = r.readLine()) != null; ) {
				block += line + "\n";
			}
			// The file holds the exported block twice, the second copy renamed "b" with an unknown
			// protocol. Import then reports 1 site imported out of 2 read, and the renamed copy is
			// dropped.
			w.write(block + block.replace("name=a=1", "name=b").replace("protocol=ftpse", "protocol=gopher"));
		}
		store().deleteAllSites();
		Pair<Integer, Integer> counts = store().importSites(twice);
		assertEquals(1, (int) counts.first);
		assertEquals(2, (int) counts.second);
		assertEquals(site, store().getSite("a=1"));
	}

	@Test
	public void importStoppedByALineWithoutEqualsOrACutFileImportsNothing() throws Exception {
		store().insertSite(site("A", "ftp", "u", false));
		File plain = tmp.newFile("sites");
		File gz = tmp.newFile("sites.gz");
		assertEquals(1, (int) store().exportSites(plain.getPath()));
		assertEquals(1, (int) store().exportSites(gz.getPath()));
		store().deleteAllSites();
		// One line without '=' after an intact site block makes the whole import fail. The site is
		// still counted as read, but none is stored.
		write(plain, read(plain) + "no equals sign\n");
		byte[] zipped = Files.readAllBytes(gz.toPath());
		// Dropping the last 8 bytes removes the gzip CRC and length. The stream then fails at its
		// end, after the site block has been read.
		Files.write(gz.toPath(), Arrays.copyOf(zipped, zipped.length - 8)); // the gzip trailer is cut off
		for (File file : new File[] {plain, gz}) {
			Pair<Integer, Integer> counts = store().importSites(file);
			assertEquals(file.getName(), 0, (int) counts.first);
			assertEquals(1, (int) counts.second);
			assertNull(store().getSite("A"));
		}
	}

	@Test
	public void aRowThatCannotBeDecryptedLeavesEveryRowUnderTheOldKey() throws Exception {
		store().insertSite(site("A", "ftp", "u", false));
		store().insertSite(site("B", "ftp", "u", false));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("main.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Writing "00" into B's password makes its decryption fail while re-encrypting.
		db.execSQL("UPDATE sites SET password=? WHERE name=?", new Object[] {"00", "B"});
		db.close();
		storePassword("master");
		assertTrue(settings().verifyChallenge("master"));
		try {
			store().reencryptCredentials(null, settings().getSecretKey());
			fail();
		} catch (RuntimeException expected) {
		}
		// The failure rolls back all rows, so A still decrypts under the default key.
		assertEquals("pw-A", CryptoUtil.decryptString(CryptoUtil.defaultKey(), rawColumn("A", "password")));
	}

	@Test
	public void credentialsEncryptionWithAndWithoutAppPassword() throws Exception {
		store().insertSite(site("A", "smb", "u", false));
		// Without an app password only the password is encrypted; user and domain stay readable.
		assertEquals("u", rawColumn("A", "user"));
		assertEquals("dom", rawColumn("A", "domain"));
		assertNotEquals("pw-A", rawColumn("A", "password"));
		assertEquals("pw-A", CryptoUtil.decryptString(CryptoUtil.defaultKey(), rawColumn("A", "password")));

		storePassword("master");
		assertTrue(settings().verifyChallenge("master"));
		SecretKey key = settings().getSecretKey();
		store().reencryptCredentials(null, key);
		// Under an app password, user and proxy password are encrypted too.
		assertEquals("u", CryptoUtil.decryptString(key, rawColumn("A", "user")));
		assertEquals("ppw", CryptoUtil.decryptString(key, rawColumn("A", "proxy_password")));
		try {
			// The default key no longer yields the password: decryption either fails or gives
			// other text.
			assertNotEquals("pw-A", CryptoUtil.decryptString(CryptoUtil.defaultKey(), rawColumn("A", "password")));
		} catch (GeneralSecurityException expected) {
		}
		assertEquals(site("A", "smb", "u", false), store().getSite("A"));

		File export = tmp.newFile("sites");
		assertEquals(1, (int) store().exportSites(export.getPath()));
		String text = read(export);
		// Export writes the user name decrypted but never the password.
		assertTrue("user exported in the clear", text.contains("\nuser=u\n"));
		assertFalse(text.contains("pw-A"));

		assertTrue(settings().clearChallenge());
		store().reencryptCredentials(key, null);
		assertEquals("u", rawColumn("A", "user"));
		assertEquals("pw-A", CryptoUtil.decryptString(CryptoUtil.defaultKey(), rawColumn("A", "password")));
		// After returning to the default key, exporting to a directory path fails with -1.
		assertEquals(-1, (int) store().exportSites(tmp.getRoot().getPath()));
	}
}
