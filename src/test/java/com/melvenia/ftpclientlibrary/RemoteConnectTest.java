package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Connect from the Sites tab over FTP, FTPS and FTPES; certificate dialog; disconnect, reconnect; lost; FTPES URL. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConnectTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void connectPlainDisconnectReconnectAndLost() throws Exception {
		File root = tmp.newFolder("root");
		write(new File(root, "a.txt"), "alpha");
		try (FtpTestSupport s = new FtpTestSupport(root)) {
			// a refused login: "cannot connect" dialog, not connected
			s.addSite("bad", "ftp", "wrong");
			s.addSite("test", "ftp");
			s.launch();
			s.tapSite("bad");
			Dialog error = waitForText(s.activity.getString(R.string.cannot_connect));
			press(error, DialogInterface.BUTTON_POSITIVE);
			s.waitIdle();
			assertFalse(s.remote.isConnected());

			s.tapSite("test");
			s.waitIdle();
			assertEquals(s.log(), "/", s.remote.getCurrentPath());
			// the Log tab shows the dialogue, the password masked
			assertTrue(s.log().contains("230 User logged in, proceed."));
			assertTrue(s.log().contains("PASS ******"));
			assertFalse(s.log().contains(FtpTestServer.PASSWORD));
			assertNotNull(s.remote.getAdapter().findByName("a.txt"));

			assertTrue(s.clickMenu(R.id.remote_disconnect_item));
			s.waitIdle();
			assertFalse(s.remote.isConnected());
			assertTrue(s.clickMenu(R.id.remote_reconnect_item));
			s.waitIdle();
			assertTrue(s.log(), s.remote.isSessionActive());

			// the server goes away: the next listing reports the lost connection and offers Reconnect
			s.server.close();
			// Remember the newest dialog so that waitForDialog returns only a later one.
			Dialog before = ShadowDialog.getLatestDialog();
			assertTrue(s.clickMenu(R.id.remote_refresh_item));
			Dialog lost = waitForDialog(before);
			s.waitIdle();
			assertFalse(s.remote.isConnected());
			// The lost-connection dialog's positive button is Reconnect.
			assertEquals(s.activity.getString(R.string.reconnect), ((android.support.v7.app.AlertDialog) lost).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		}
	}

	@Test
	public void connectTlsImplicitAndExplicitWithCertificateDialog() throws Exception {
		File root = tmp.newFolder("root");
		write(new File(root, "b.txt"), "beta");
		try (FtpTestSupport s = new FtpTestSupport(root)) {
			s.addSite("implicit", "ftps");
			s.addSite("explicit", "ftpse");
			s.launch();
			s.tapSite("implicit");
			Dialog certificate = waitForText(s.activity.getString(R.string.unknown_certificate));
			press(certificate, DialogInterface.BUTTON_POSITIVE);
			s.waitIdle();
			assertTrue(s.log(), s.remote.isSessionActive());
			assertNotNull(s.remote.getAdapter().findByName("b.txt"));

			// same server certificate, other port: asked again (fingerprints are per host and port); refuse aborts
			s.tapSite("explicit");
			Dialog second = waitForText(s.activity.getString(R.string.unknown_certificate));
			// A new dialog is shown rather than the one already answered.
			assertNotSame(certificate, second);
			press(second, DialogInterface.BUTTON_NEGATIVE);
			s.waitIdle();
			// Refusing the certificate aborts the connection.
			assertFalse(s.remote.isConnected());
			s.tapSite("explicit");
			// The refusal is not remembered, and the next attempt asks again.
			press(waitForText(s.activity.getString(R.string.unknown_certificate)), DialogInterface.BUTTON_POSITIVE);
			s.waitIdle();
			assertTrue(s.log(), s.remote.isSessionActive());
			assertNotNull(s.remote.getAdapter().findByName("b.txt"));

			// Copy URL: FTPES links carry the scheme the program opens (ftpes), not the protocol id
			s.select("b.txt");
			assertTrue(s.clickMenu(R.id.remote_copy_url_item));
			assertEquals("ftpes://user@127.0.0.1:" + s.server.explicitPort + "/b.txt", clipboardText());
		}
	}
}
