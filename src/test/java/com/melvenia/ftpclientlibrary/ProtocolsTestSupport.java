package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Launches MainActivity, connects sites the way the Sites tab does and drives the Remote tab's menu and
 * dialogs (SFTP, SMB and WebDAV tests).
 */
public final class ProtocolsTestSupport {
	public final MainActivity activity;
	public final SitesFragment sites;
	public final RemoteBrowserFragment remote;
	public final LocalBrowserFragment local;

	public ProtocolsTestSupport() {
		activity = launch((android.content.Intent) null);
		sites = fragment(activity, SitesFragment.class);
		remote = fragment(activity, RemoteBrowserFragment.class);
		local = fragment(activity, LocalBrowserFragment.class);
	}

	/** Launches with the Local tab opened on the folder. */
	public ProtocolsTestSupport(File localDir) {
		this();
		local.navigateTo(localDir.getAbsolutePath());
		waitIdle();
	}

	/** The server's folder (below the folder the environment variable names, else the test is skipped), emptied. */
	public static File emptied(String variable, String name) {
		// An unset variable skips the test instead of failing it.
		assumeNotNull(System.getenv(variable));
		File folder = new File(System.getenv(variable), name);
		// The folder must already exist, since listFiles returns null otherwise. Only its contents
		// are removed; the folder itself stays.
		for (File f : folder.listFiles()) {
			delete(f);
		}
		return folder;
	}

	private static void delete(File f) {
		// Children go first because File.delete does not remove a non-empty directory.
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				delete(c);
			}
		}
		f.delete();
	}

	public static Site site(String scheme, int port, String user, String password, String remoteDir, String key, String domain) {
		FileEntry protocol = ClientApplication.getInstance().findProtocolByScheme(scheme);
		// Empty name, local host and the first SecurityMode constant. The other positional
		// arguments are fixed, so only protocol, port, credentials, remote folder, key and domain
		// vary between tests.
		return new Site("", protocol, "127.0.0.1", port, user, password, "", false, "", remoteDir, true, Site.SecurityMode.values()[0],
				false, false, "", "UTF-8", "", false, key, domain, true, false, false, 0, "", 0, "", "");
	}

	/** Taps the site in the Sites tab (connectSite), the Remote tab then connects. */
	public void connect(Site site) {
		sites.connectSite(site, false);
		idle();
	}

	public void waitConnected() {
		// Connected means a live session and nothing busy; waitIdle then also waits for the
		// listing and any dialog to settle.
		waitUntil(() -> remote.isSessionActive() && !remote.checkBusy(false));
		waitIdle();
	}

	/** Waits until both browsers are idle and no dialog (a transfer's progress) shows. */
	public void waitIdle() {
		waitUntil(() -> !remote.checkBusy(false) && !local.checkBusy(false) && !dialogShowing());
	}

	public List<String> names() {
		ArrayList<String> list = new ArrayList<>();
		for (FtpEntry e : remote.getAdapter().getDisplayedItems()) {
			// Folders get a trailing "/" so this matches the format of list(File).
			list.add(e.getName() + (e.isDirectory() ? "/" : ""));
		}
		return list;
	}

	/** The Log tab's text. */
	public String log() {
		return logText(activity);
	}

	public static void select(BrowserFragment browser, String... names) {
		// Toggling every selected entry off first means that only the given names end up selected.
		for (FtpEntry e : browser.getAdapter().getSelectedSorted()) {
			browser.getAdapter().toggleSelection(e);
		}
		for (String name : names) {
			browser.getAdapter().select(browser.getAdapter().findByName(name));
		}
	}

	/** Clicks a menu item of the given tab; false when the tab's menu hides it. */
	public boolean menu(int tab, int itemId) {
		return clickMenu(activity, tab, itemId);
	}

	/** New folder "made", then a.txt renamed b.txt, from the Remote tab's menu. */
	public void makeFolderAndRename(File root) {
		// Tab 2 is the Remote tab.
		assertTrue(menu(2, R.id.remote_new_folder_item));
		answer(R.id.edit_text, OK, R.id.edit_text, "made");
		waitIdle();
		assertTrue(new File(root, "made").isDirectory());

		select(remote, "a.txt");
		menu(2, R.id.remote_rename_item);
		answer(R.id.edit_text, OK, R.id.edit_text, "b.txt");
		waitIdle();
	}

	/** Selects the entry in the tab (1 Local, 2 Remote), runs the transfer item and answers the file-exists question with Resume. */
	public void resume(int tab, String name, int itemId) {
		select(tab == 1 ? local : remote, name);
		assertTrue(menu(tab, itemId));
		answer(R.id.resume_radio_button, OK, R.id.resume_radio_button, null);
		waitIdle();
	}

	/** Deletes made and b.txt from the Remote tab; the server's folder and the listing then hold the rest. */
	public void deleteMadeAndB(File root, String... rest) {
		select(remote, "made", "b.txt");
		menu(2, R.id.remote_delete_item);
		answer(android.R.id.message, OK);
		waitIdle();
		// rest must be in sorted order with "/" after folders, because both the folder listing and
		// the browser listing are compared to it.
		assertEquals(Arrays.asList(rest), list(root));
		assertEquals(Arrays.asList(rest), names());
	}

	/** Waits for a showing dialog that holds the view, fills the given EditTexts (or clicks the view for a null text), presses a button. */
	public static AlertDialog answer(final int viewId, final int button, Object... idsAndTexts) {
		// Both the view and a visible button are required, so that a dialog still being built, or
		// an unrelated one, is not answered.
		waitUntil(() -> { Dialog d = shownDialog(); return d instanceof AlertDialog && d.findViewById(viewId) != null
				&& ((AlertDialog) d).getButton(button).getVisibility() == android.view.View.VISIBLE; });
		AlertDialog d = (AlertDialog) shownDialog();
		// idsAndTexts alternates view id and text, so an odd count throws.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			if (idsAndTexts[i + 1] == null) {
				d.findViewById((Integer) idsAndTexts[i]).performClick();
			} else {
				((EditText) d.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
			}
		}
		// Lets the dialog react to the input, for example by enabling OK, before the press.
		idle();
		press(d, button);
		return d;
	}

	public static final int OK = DialogInterface.BUTTON_POSITIVE;
	public static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;

	public static List<String> list(File dir) {
		String[] files = dir.list();
		// Sorting gives a fixed order for comparison. dir must exist, since list returns null
		// otherwise.
		Arrays.sort(files);
		ArrayList<String> out = new ArrayList<>();
		for (String f : files) {
			out.add(f + (new File(dir, f).isDirectory() ? "/" : ""));
		}
		return out;
	}
}
