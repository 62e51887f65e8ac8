/*
 * Exercises the Sites tab's list and menu through SitesTestSupport. Each test seeds the site store
 * directly, launches MainActivity, then taps, long-presses or clicks menu items and answers the
 * dialogs that follow. Covered are ordering and row text after the editor's broadcast, clone
 * names, multi-selection delete and clear all, the credentials prompt on tap, and export, import
 * and backup management. Background steps are awaited with waitUntil, which idles the main looper
 * between checks.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.SitesTestSupport.*;
import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;

/** Sites tab jobs: list, clone, delete / clear all, connect, export / import / manage backups. */
@RunWith(RobolectricTestRunner.class)
public class SitesTabTest {
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsSitesInNaturalOrderAndReloadsOnEditorBroadcast() {
		SitesTestSupport t = new SitesTestSupport();
		ListView list = t.list();
		assertEquals(0, list.getCount());
		assertEquals(t.activity.getString(R.string.no_sites), ((TextView) list.getEmptyView()).getText().toString());

		// Inserting into the store alone does not refresh the list; the actionSiteEditor broadcast
		// makes it reload.
		assertTrue(store().insertSite(site("b10", "sftp", "", false)));
		assertTrue(store().insertSite(site("b2", "ftp", "bob", false)));
		LocalBroadcastManager.getInstance(t.activity).sendBroadcast(new Intent(IntentKeys.actionSiteEditor));
		idle();
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		// Natural order puts b2 before b10, since the digits are compared as numbers. The
		// description reads "user@host:port (PROTOCOL)", and b10's row shows that the "user@" part
		// is left out for an empty user.
		assertEquals("b2", text(row, R.id.name_text_view));
		assertEquals("bob@host-b2:2121 (FTP)", text(row, R.id.description_text_view));
		assertEquals("host-b10:2121 (SFTP)", text(list.getAdapter().getView(1, null, list), R.id.description_text_view));
	}

	@Test
	public void cloneSuggestsAFreeName() {
		assertTrue(store().insertSite(site("A", "ftp", "u", false)));
		SitesTestSupport t = new SitesTestSupport();
		// The first clone suggests "A (copy)"; once that name is taken, the next suggests "A (copy
		// 2)". Each copy keeps the host and password.
		for (String expected : new String[] {"A (copy)", "A (copy 2)"}) {
			t.longPress("A");
			assertTrue(t.clickMenu(R.id.sites_clone_item));
			AlertDialog d = dialog();
			assertEquals(expected, edit(d, R.id.edit_text).getText().toString());
			press(d, DialogInterface.BUTTON_POSITIVE);
			Site copy = store().getSite(expected);
			assertEquals("host-A", copy.getHost());
			assertEquals("pw-A", copy.getPassword());
		}
		assertEquals(3, t.list().getCount());
	}

	@Test
	public void deleteSelectedAfterConfirmThenClearAll() {
		for (String name : new String[] {"A", "B", "C"}) {
			assertTrue(store().insertSite(site(name, "ftp", "u", false)));
		}
		SitesTestSupport t = new SitesTestSupport();
		// The long-press starts a selection with A and the tap adds B; with two selected, Edit is
		// hidden and Delete asks about 2.
		t.longPress("A");
		t.tap("B");
		assertFalse("edit is for one site", t.clickMenu(R.id.sites_edit_item));
		assertTrue(t.clickMenu(R.id.sites_delete_item));
		AlertDialog d = dialog();
		assertEquals("Delete the 2 selected sites?", message(d));
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, t.list().getCount());
		assertNull(store().getSite("A"));
		assertNotNull(store().getSite("C"));

		assertTrue(t.clickMenu(R.id.sites_clear_item));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, store().getSites().length);
		assertEquals(0, t.list().getCount());
		// With no sites left, Clear is hidden.
		assertFalse("nothing to clear", t.clickMenu(R.id.sites_clear_item));
	}

	@Test
	public void tapConnectsOrAsksForCredentials() throws Exception {
		int port;
		// Port 0 gives a free port, and the socket is closed again, so nothing is expected to
		// listen there and the connection ends in cannot_connect.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		store().insertSite(new Site("nouser", ClientApplication.getInstance().findProtocolByScheme("ftp"), "127.0.0.1", port, "", "", "",
				false, "", "", true, Site.SecurityMode.PREFER_SECURE, false, false, "UTC", "UTF-8", "", false, "", "", false, false, false, 0, "", 0, "", ""));
		SitesTestSupport t = new SitesTestSupport();
		RemoteBrowserFragment remote = t.fragment(RemoteBrowserFragment.class);
		t.tap("nouser");
		AlertDialog credentials = dialog();
		assertTrue(inDialog(credentials, t.activity.getString(R.string.credentials)));
		// With the user empty, the positive button stays disabled for FTP until a user is typed.
		assertFalse("FTP needs a user", credentials.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		edit(credentials, R.id.user_edit_text).setText("joe");
		edit(credentials, R.id.password_edit_text).setText("pw");
		press(credentials, DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> dialog() != null && inDialog(dialog(), t.activity.getString(R.string.cannot_connect)));
		boolean connecting = false;
		// By now the error may have replaced the progress dialog, so every dialog shown so far is
		// searched for the connecting text.
		for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
			connecting |= inDialog((AlertDialog) shown, FileUtils.getString2(R.string.connecting_to_s, "nouser"));
		}
		assertTrue("the Remote tab connected to the site", connecting);
	}

	private static boolean inDialog(AlertDialog d, String text) {
		return SitesTestSupport.shows(d.getWindow().getDecorView(), text);
	}

	@Test
	public void exportImportAndManageBackups() {
		Site site = site("A", "sftp", "u", false);
		assertTrue(store().insertSite(site));
		SitesTestSupport t = new SitesTestSupport();
		assertTrue(t.clickMenu(R.id.sites_export_item));
		AlertDialog d = dialog();
		// A folder named "taken" in the backup directory makes the export under that name fail; it
		// is removed afterwards so the next export runs normally.
		new File(FileUtils.getBackupDirectory(), "taken").mkdirs();
		edit(d, R.id.edit_text).setText("taken");
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(t.activity.getString(R.string.export_failed), message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		new File(FileUtils.getBackupDirectory(), "taken").delete();

		assertTrue(t.clickMenu(R.id.sites_export_item));
		d = dialog();
		String name = edit(d, R.id.edit_text).getText().toString();
		// The suggested name starts with "sites-" and ends with ".gz".
		assertTrue(name, name.startsWith("sites-") && name.endsWith(".gz"));
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(FileUtils.getBackupDirectory(), name).isFile());
		assertTrue(shows(t.activity, "1 site exported"));

		// The store is emptied so that the import visibly brings back one site.
		store().deleteAllSites();
		assertTrue(t.clickMenu(R.id.sites_import_item));
		ListView files = dialog().getListView();
		assertEquals(name, files.getItemAtPosition(0));
		files.performItemClick(null, 0, 0);
		waitUntil(() -> t.list().getCount() == 1);
		// the export's snackbar makes way for this one through an animation: let the clock run
		waitUntil(() -> { org.robolectric.shadows.ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS); return shows(t.activity, "Imported 1 of 1 site"); });
		// The imported site equals the original in every field, the password included.
		assertEquals(site, store().getSite("A"));

		// Manage backups switches to the Local tab (index 1) and opens it on the backup directory.
		assertTrue(t.clickMenu(R.id.sites_manage_backups_item));
		LocalBrowserFragment local = t.fragment(LocalBrowserFragment.class);
		waitUntil(() -> FileUtils.getBackupDirectory().equals(local.getCurrentPath()) && !local.checkBusy(false));
		assertTrue(t.activity.isTabSelected(1));
	}
}
