/*
 * Runs a small fake FTP server on a loopback port and launches MainActivity with VIEW,
 * site-shortcut and focus intents, checking what reaches the server. The server thread adds each
 * line it reads to a shared list, always under the list's lock, and the tests poll that list
 * through receivedAll. Its replies let the client get as far as USER, PASS, AUTH or a TLS
 * handshake, and every login fails. A URI with a password connects at once, while a URI with only
 * a user first shows a credentials dialog. While that dialog is open, another connect request is
 * refused and the focus action leaves the current tab unchanged.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** VIEW ftp/ftps/ftpes URIs and site shortcuts connect through the Sites tab; the focus action shows the Queue. */
@RunWith(RobolectricTestRunner.class)
public class MainIntentTest {
	private ServerSocket server;
	private final List<String> received = new ArrayList<>();

	/** Greets each client and records its commands; FEAT lists nothing, USER asks for PASS, the login is refused. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which the tests read back; it listens on
		// loopback only, with a backlog of 5.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			// stopServer closes the socket, so accept throws, the catch swallows it, and this
			// check ends the loop.
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					// Without the timeout, a client that stays silent would hold the only server
					// thread; the read throws instead and the loop goes on to the next client.
					s.setSoTimeout(5000);
					OutputStream out = s.getOutputStream();
					out.write("220 ready\r\n".getBytes());
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
					for (String line; (line = in.readLine()) != null; ) {
						record(line.startsWith("\u0016") ? "TLS" : line);
						// USER gets 331 and FEAT gets 211; every other command, PASS included,
						// gets 530, so each login is refused.
						out.write((line.startsWith("USER") ? "331 password\r\n" : line.startsWith("FEAT") ? "211 End\r\n" : "530 no\r\n").getBytes());
					}
				} catch (Exception e) {
					// next client
				}
			}
		});
		// A daemon thread does not keep the JVM running once the tests finish.
		thread.setDaemon(true);
		thread.start();
	}

	private void record(String line) {
		synchronized (received) {
			received.add(line);
		}
	}

	private boolean receivedAll(String... lines) {
		synchronized (received) {
			// containsAll ignores order and repeats, so replies from earlier connections cannot
			// make a check fail.
			return received.containsAll(List.of(lines));
		}
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	private MainActivity view(String uri) {
		return launch(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	@Test
	public void ftpUrisConnectWithTheirCredentials() {
		int port = server.getLocalPort();
		view("ftp://bob:s3:cret@127.0.0.1:" + port + "/pub");
		// Example: the user info "bob:s3:cret" splits at its first colon, so the password keeps
		// its second colon and arrives as "PASS s3:cret".
		waitUntil(() -> receivedAll("USER bob", "PASS s3:cret"));
		received.clear();
		view("ftpes://bob:pw@127.0.0.1:" + port + "/");
		// ftpes starts in plain text and then sends AUTH TLS, which the server records as a normal
		// line.
		waitUntil(() -> receivedAll("AUTH TLS"));
		view("ftps://bob:pw@127.0.0.1:" + port + "/");
		waitUntil(() -> receivedAll("TLS"));

		// With no password in the URI, a dialog comes up with the user field filled in, and
		// nothing is sent until it is confirmed.
		view("ftp://carol@127.0.0.1:" + port + "/");
		AlertDialog credentials = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("carol", ((EditText) credentials.findViewById(R.id.user_edit_text)).getText().toString());
		assertFalse(receivedAll("USER carol"));
		((EditText) credentials.findViewById(R.id.password_edit_text)).setText("pw2");
		credentials.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> receivedAll("USER carol", "PASS pw2"));
	}

	@Test
	public void siteShortcutsConnectToStoredSites() {
		FileEntry ftp = ClientApplication.getInstance().findProtocolByScheme("ftp");
		assertTrue(ClientApplication.getInstance().getStore().insertSite(new Site("Home", ftp, "127.0.0.1", server.getLocalPort(), "ann", "pw", "", false, "", "/", true,
				Site.SecurityMode.PREFER_SECURE, false, false, "UTC", "UTF-8", "", false, "", "", false, false, false, 0, "", 0, "", "")));
		String scheme = ClientApplication.getInstance().getPackageName();
		// The app's package name is the URI scheme, and the part after the colon is the stored
		// site's name.
		view(scheme + ":Home");
		waitUntil(() -> receivedAll("USER ann", "PASS pw"));
		view(scheme + ":Nowhere");
		// A name that matches no stored site shows this toast and sends nothing.
		assertEquals("Unknown site: Nowhere", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void focusActionSelectsTheQueue() {
		MainActivity a = launch(new Intent(IntentKeys.actionFocus));
		assertEquals(3, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
	}

	/** While running (singleTask) intents come through onNewIntent: the focus action switches tabs; a connect request during a dialog is refused. */
	@Test
	public void newIntentsWhileRunning() {
		MainActivity a = launch(new Intent(Intent.ACTION_MAIN));
		a.onNewIntent(new Intent(IntentKeys.actionFocus));
		assertEquals(3, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
		a.selectTab(0);
		// This URI has no password, so it opens the credentials dialog; the next VIEW arrives
		// while that dialog is showing and is refused with the app_busy toast.
		a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://carol@127.0.0.1:" + server.getLocalPort() + "/")));
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://bob:pw@127.0.0.1:" + server.getLocalPort() + "/")));
		idle();
		assertEquals(a.getString(R.string.app_busy), ShadowToast.getTextOfLatestToast());
		a.onNewIntent(new Intent(IntentKeys.actionFocus));
		// Unlike the first focus intent, this one leaves the pager on tab 0 because the dialog is
		// still open.
		assertEquals(0, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
	}
}
