/*
 * Drives the Remote tab against a test FTP server rooted in a temporary folder, all in one
 * connected session. A raw PWD command's reply shows in the reopened command dialog, a file's mode
 * is changed through the permissions dialog, and the selected file's URL is copied. The steps
 * share state and run in order: the command dialog is closed before the file is selected for the
 * next menu action.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

/** Send a raw command, chmod through the permissions dialog, copy URLs. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sendCommandChmodCopyUrl() throws Exception {
		File root = tmp.newFolder("root");
		// The space in the name makes the copied URL show percent-encoding, as a%20b.txt.
		File file = new File(root, "a b.txt");
		Files.write(file.toPath(), "alpha".getBytes());
		// Starting from rw-rw-rw- means only the 640 typed in the dialog can produce the expected
		// rw-r-----.
		Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-rw-rw-"));
		try (FtpTestSupport s = new FtpTestSupport(root)) {
			s.connect("ftp");

			// the reply shows in the reopened command dialog
			assertTrue(s.clickMenu(R.id.remote_send_command_item));
			input(waitForText(s.activity.getString(R.string.send_command)), "PWD");
			s.waitIdle();
			waitForText("257 \"/\" is current directory.");

			// SITE CHMOD with the octal value typed in the dialog
			press(waitForText("257"), DialogInterface.BUTTON_NEGATIVE);
			s.select("a b.txt");
			assertTrue(s.clickMenu(R.id.remote_permissions_item));
			Dialog permissions = waitForText(s.activity.getString(R.string.apply));
			((EditText) permissions.findViewById(R.id.octalEditText)).setText("640");
			press(permissions, DialogInterface.BUTTON_POSITIVE);
			s.waitIdle();
			// Octal 640 reads digit by digit: owner 6 = rw-, group 4 = r--, others 0 = ---.
			assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));

			// the selection's URLs on the clipboard
			s.select("a b.txt");
			assertTrue(s.clickMenu(R.id.remote_copy_url_item));
			// The URL carries the user but not the password, and the server's plain port.
			assertEquals("ftp://user@127.0.0.1:" + s.server.plainPort + "/a%20b.txt", clipboardText());
		}
	}
}
