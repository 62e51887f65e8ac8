/*
 * Drives the site editor from the Sites tab through the SitesTestSupport and TestHost helpers. A
 * test starts MainActivity, clicks a menu item, checks that the started intent names
 * SiteEditorActivity and launches it, then fills fields and saves through the editor's menu. The
 * tests cover port defaults and row visibility per protocol, each validation message in turn, a
 * rename saved from the back-press prompt, and a new site copied from a live FTP session. Results
 * are read back from the site store and the list.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.SitesTestSupport.*;
import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Site editor jobs from the Sites tab: new site (fields, defaults, validation), edit with rename, new from session. */
@RunWith(RobolectricTestRunner.class)
public class SitesEditorTest {
	/**
	 * A fresh folder per test; only the session test uses it, as the FTP server's root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Checks the component before launching, so a menu item that starts the wrong screen fails
	 * here.
	 */
	private static SiteEditorActivity open(Intent intent) {
		assertEquals(SiteEditorActivity.class.getName(), intent.getComponent().getClassName());
		return launch(SiteEditorActivity.class, intent);
	}

	private static EditText field(SiteEditorActivity editor, int id) {
		return (EditText) editor.findViewById(id);
	}

	private static void select(SiteEditorActivity editor, int spinnerId, int position) {
		((Spinner) editor.findViewById(spinnerId)).setSelection(position);
		idle();
	}

	/**
	 * Save must bring up a dialog; its message is returned after the dialog is dismissed, and the
	 * editor must still be open, meaning nothing was saved.
	 */
	private static String saveRefused(SiteEditorActivity editor) {
		assertTrue(clickMenu(editor, R.id.site_editor_save_item));
		AlertDialog d = dialog();
		String text = message(d);
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertFalse(editor.isFinishing());
		return text;
	}

	@Test
	public void newSiteShowsFieldsPerProtocolValidatesAndSaves() {
		SitesTestSupport t = new SitesTestSupport();
		assertTrue(t.clickMenu(R.id.sites_new_site_item));
		SiteEditorActivity editor = open(t.started());
		assertEquals(editor.getString(R.string.new_site), editor.getTitle().toString());
		assertEquals("21", field(editor, R.id.port_edit_text).getText().toString());
		// A new editor reports no changes even though defaults such as port 21 are already filled
		// in.
		assertFalse("untouched", ((SiteEditorFragment) editor.getSupportFragmentManager().findFragmentById(R.id.fragment)).hasChanges());

		select(editor, R.id.protocol_spinner, 3); // SFTP
		assertEquals("22", field(editor, R.id.port_edit_text).getText().toString());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.private_key_table_row).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.account_table_row).getVisibility());
		select(editor, R.id.protocol_spinner, 4); // SMB
		assertEquals("445", field(editor, R.id.port_edit_text).getText().toString());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.domain_table_row).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.proxy_card_view).getVisibility());
		select(editor, R.id.protocol_spinner, 0); // FTP

		// Each refused save fixes one field, so the order is name, host, port, remote directory,
		// then proxy host; reordering the checks would change which message comes first.
		assertEquals(editor.getString(R.string.name_invalid), saveRefused(editor));
		field(editor, R.id.name_edit_text).setText("New one");
		assertEquals(editor.getString(R.string.host_invalid), saveRefused(editor));
		// The field drops the space as it is typed: "ftp. example.org" reads back as
		// "ftp.example.org".
		field(editor, R.id.host_edit_text).setText("ftp. example.org");
		assertEquals("ftp.example.org", field(editor, R.id.host_edit_text).getText().toString());
		// 65536 is one past the top of the range that the message names.
		field(editor, R.id.port_edit_text).setText("65536");
		assertEquals("Enter a port between 1 and 65535.", saveRefused(editor));
		field(editor, R.id.port_edit_text).setText("2121");
		// A remote directory without a leading slash is refused; "/pub" then passes.
		field(editor, R.id.remote_directory_edit_text).setText("pub/");
		assertEquals(editor.getString(R.string.invalid_remote_directory), saveRefused(editor));
		field(editor, R.id.remote_directory_edit_text).setText("/pub");
		// Proxy type position 2 fills in port 1080, and leaving the proxy host empty brings back
		// host_invalid.
		select(editor, R.id.proxy_type_spinner, 2);
		assertEquals("1080", field(editor, R.id.proxy_port_edit_text).getText().toString());
		assertEquals(editor.getString(R.string.host_invalid), saveRefused(editor));
		field(editor, R.id.proxy_host_edit_text).setText("proxy");
		field(editor, R.id.user_edit_text).setText("me");
		editor.findViewById(R.id.local_directory_button).performClick();
		// Choosing without navigating leaves the external storage path in the local directory
		// field.
		press(dialog(), DialogInterface.BUTTON_POSITIVE); // the folder chooser's Choose
		assertEquals(FileUtils.getExternalStoragePath(), field(editor, R.id.local_directory_edit_text).getText().toString());

		// With every field valid, Save finishes the editor and the new site is the only row in the
		// list.
		assertTrue(clickMenu(editor, R.id.site_editor_save_item));
		assertTrue(editor.isFinishing());
		Site saved = store().getSite("New one");
		assertEquals("ftp.example.org", saved.getHost());
		assertEquals(2121, saved.getPort());
		assertEquals("/pub", saved.getRemoteDirectory());
		assertEquals(2, saved.getProxyType());
		assertEquals("proxy", saved.getProxyHost());
		assertEquals(1080, saved.getProxyPort());
		assertEquals(FileUtils.getExternalStoragePath(), saved.getLocalDirectory());
		assertEquals(1, t.list().getCount());
	}

	@Test
	public void editRenamesAndBackAsksToSave() {
		// Site A is SFTP, so its private key "/key" from the site helper shows in the editor.
		store().insertSite(site("A", "sftp", "u", false));
		store().insertSite(site("B", "ftp", "u", false));
		SitesTestSupport t = new SitesTestSupport();
		t.longPress("A");
		assertTrue(t.clickMenu(R.id.sites_edit_item));
		SiteEditorActivity editor = open(t.started());
		assertEquals("host-A", field(editor, R.id.host_edit_text).getText().toString());
		assertEquals("/key", field(editor, R.id.private_key_edit_text).getText().toString());

		// Renaming to the name of another stored site is refused with cannot_save_site.
		field(editor, R.id.name_edit_text).setText("B");
		assertEquals(editor.getString(R.string.cannot_save_site), saveRefused(editor));

		field(editor, R.id.name_edit_text).setText("A2");
		// Back with unsaved changes asks to save; the positive answer saves and finishes the
		// editor.
		editor.onBackPressed();
		AlertDialog d = dialog();
		assertEquals(editor.getString(R.string.save_changes_prompt), message(d));
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		// The rename replaces the record: A is gone, and A2 equals the original with only the name
		// changed.
		assertNull(store().getSite("A"));
		Site expected = site("A", "sftp", "u", false);
		expected.setName("A2");
		assertEquals(expected, store().getSite("A2"));
		assertEquals(2, t.list().getCount());
	}

	@Test
	public void newSiteFromTheConnectedSession() throws Exception {
		// try-with-resources stops the server even when an assertion fails.
		try (FtpTestServer server = FtpTestServer.start(tmp.newFolder("ftp"))) {
			store().insertSite(new Site("srv", ClientApplication.getInstance().findProtocolByScheme("ftp"), "127.0.0.1", server.plainPort,
					FtpTestServer.USER, FtpTestServer.PASSWORD, "", false, "", "", true, Site.SecurityMode.PREFER_SECURE,
					false, false, "UTC", "UTF-8", "", false, "", "", false, false, false, 0, "", 0, "", ""));
			SitesTestSupport t = new SitesTestSupport();
			// Before any session exists, the item is hidden, so clickMenu returns false.
			assertFalse("not connected yet", t.clickMenu(R.id.sites_new_from_session_item));
			final RemoteBrowserFragment remote = t.fragment(RemoteBrowserFragment.class);
			t.tap("srv");
			waitUntil(() -> remote.isSessionActive() && !remote.checkBusy(false));
			// clickMenu builds the current tab's menu, so the Sites tab is selected again first.
			t.activity.selectTab(0);
			assertTrue(t.clickMenu(R.id.sites_new_from_session_item));
			SiteEditorActivity editor = open(t.started());
			// The name starts empty, and the local directory is taken from the Local tab's current
			// path.
			assertEquals("", field(editor, R.id.name_edit_text).getText().toString());
			assertEquals(t.fragment(LocalBrowserFragment.class).getCurrentPath(), field(editor, R.id.local_directory_edit_text).getText().toString());
			field(editor, R.id.name_edit_text).setText("copy");
			assertTrue(clickMenu(editor, R.id.site_editor_save_item));
			Site saved = store().getSite("copy");
			// Port, password and remote directory come from the live session.
			assertEquals(server.plainPort, saved.getPort());
			assertEquals(FtpTestServer.PASSWORD, saved.getPassword());
			assertEquals(remote.getCurrentPath(), saved.getRemoteDirectory());
			remote.disconnectQuietly();
		}
	}
}
