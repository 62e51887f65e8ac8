package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Starts an FtpTestServer on a folder made for the run, stores a site for it, launches MainActivity and connects by
 * tapping the site in the Sites tab; then drives the Remote tab's menu and dialogs (ftp area tests).
 */
public final class FtpTestSupport implements AutoCloseable {
	public final FtpTestServer server;
	public final File root;
	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	public RemoteBrowserFragment remote;

	public FtpTestSupport(File root) throws Exception {
		this.root = root;
		server = FtpTestServer.start(root);
	}

	/** Stores a site for the server: scheme ftp, ftps or ftpse; the port follows the scheme. */
	public Site addSite(String name, String scheme) {
		return addSite(name, scheme, FtpTestServer.PASSWORD);
	}

	public Site addSite(String name, String scheme, String password) {
		// The scheme picks the listener: "ftps" the implicit-TLS port, "ftpse" the explicit one,
		// and any other scheme the plain port.
		int port = scheme.equals("ftps") ? server.implicitPort : scheme.equals("ftpse") ? server.explicitPort : server.plainPort;
		Site site = new Site(name, ClientApplication.getInstance().findProtocolByScheme(scheme), "127.0.0.1", port,
				FtpTestServer.USER, password, "", false, "", "", true, Site.SecurityMode.PREFER_SECURE,
				false, false, "UTC", "UTF-8", "", false, "", "", false, false, false, 0, "", 0, "", "");
		// The insert has to succeed, since tapSite looks the site up by name in the Sites list.
		assertTrue(ClientApplication.getInstance().getStore().insertSite(site));
		return site;
	}

	public void launch() {
		controller = mainController(null);
		activity = controller.get();
		remote = fragment(activity, RemoteBrowserFragment.class);
	}

	/** Taps the named site in the Sites tab. */
	public void tapSite(String name) {
		activity.selectTab(0);
		idle();
		ListView list = (ListView) fragment(activity, SitesFragment.class).getView().findViewById(R.id.list_view);
		// Every row with the name is clicked, not only the first. An unknown name clicks nothing
		// and raises no error here; the failure shows later in connect's assert.
		for (int i = 0; i < list.getCount(); i++) {
			if (((Site) list.getItemAtPosition(i)).getName().equals(name)) {
				list.performItemClick(null, i, i);
			}
		}
		idle();
	}

	/** Stores a site, launches, taps it, accepts the certificate (TLS) and waits for the first listing. */
	public void connect(String scheme) {
		addSite("test", scheme);
		launch();
		tapSite("test");
		// Only plain "ftp" skips the unknown-certificate dialog; every TLS scheme must accept it
		// before the listing can load.
		if (!scheme.equals("ftp")) {
			press(waitForText(activity.getString(R.string.unknown_certificate)), DialogInterface.BUTTON_POSITIVE);
		}
		waitIdle();
		assertTrue(log(), remote.isSessionActive());
	}

	/** Waits until the Remote tab has no task running and is not halfway connected. */
	public void waitIdle() {
		try {
			// Connected but without an active session counts as halfway and keeps waiting. A
			// visible progress dialog also counts as busy.
			waitUntil(() -> !remote.checkBusy(false) && (!remote.isConnected() || remote.isSessionActive()) && !progressShown());
		} catch (AssertionError e) {
			// Rethrown so the timeout message carries the Log tab, which is what tells why a
			// connect or task hung.
			throw new AssertionError("timed out; log:\n" + log());
		}
	}

	/** A progress dialog (a running task) is showing. */
	public static boolean progressShown() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only a progress bar that is itself shown counts. A dialog that is up but has a
			// hidden bar is not a running task.
			if (d.isShowing() && shownProgressBar(d.getWindow().getDecorView())) {
				return true;
			}
		}
		return false;
	}

	static boolean shownProgressBar(android.view.View view) {
		if (view instanceof android.widget.ProgressBar && view.isShown()) {
			return true;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shownProgressBar(group.getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/** Selects the named entries of the Remote listing the way a long press then taps do. */
	public void select(String... names) {
		// Clears any earlier selection, so afterwards exactly the named entries are selected.
		remote.getAdapter().deselectAll();
		for (String name : names) {
			FtpEntry entry = remote.getAdapter().findByName(name);
			// The first name starts the selection, as a long press does; later names toggle. A
			// name given twice ends deselected.
			if (!remote.getAdapter().hasSelection()) {
				remote.getAdapter().select(entry);
			} else {
				remote.getAdapter().toggleSelection(entry);
			}
		}
	}

	/** The Local tab, opened on the folder. */
	public LocalBrowserFragment openLocal(File folder) {
		return TestHost.openLocal(activity, folder);
	}

	/** Taps the named entry of the Remote listing (opens a folder, activates a file). */
	public void tapItem(String name) {
		ListView list = (ListView) remote.getView().findViewById(R.id.list_view);
		// Stops at the first match. A missing name fails with the current listing.
		for (int i = 0; i < list.getCount(); i++) {
			if (remote.getAdapter().getItemAt(i).getName().equals(name)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no " + name + " in " + names());
	}

	/** The names the Remote listing shows, in order. */
	public java.util.List<String> names() {
		java.util.List<String> names = new java.util.ArrayList<>();
		for (FtpEntry entry : remote.getAdapter().getDisplayedItems()) {
			names.add(entry.getName());
		}
		return names;
	}

	/** Clicks a menu item of the Remote tab (selected first), if its menu shows it. */
	public boolean clickMenu(int itemId) {
		return TestHost.clickMenu(activity, REMOTE, itemId);
	}

	/** The Log tab's lines (one per entry). */
	public String log() {
		return logText(activity);
	}

	@Override
	public void close() {
		// controller stays null when launch never ran. The server is closed either way.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		server.close();
	}
}
