package com.melvenia.ftpclientlibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Stores a site for the server: scheme ftp, ftps or ftpse; the port follows the scheme. */
	public Site addSite(String name, String scheme) {
		return addSite(name, scheme, FtpTestServer.PASSWORD);
	}

	public Site addSite(String name, String scheme, String password) {
		int port = scheme.equals("ftps") ? server.implicitPort : scheme.equals("ftpse") ? server.explicitPort : server.plainPort;
		Site site = new Site(name, ClientApplication.getInstance().findProtocolByScheme(scheme), "127.0.0.1", port,
				FtpTestServer.USER, password, "", false, "", "", true, Site.SecurityMode.PREFER_SECURE,
				false, false, "UTC", "UTF-8", "", false, "", "", false, false, false, 0, "", 0, "", "");
		assertTrue(ClientApplication.getInstance().getStore().insertSite(site));
		return site;
	}

	public void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof RemoteBrowserFragment) {
				remote = (RemoteBrowserFragment) f;
			}
		}
	}

	/** Taps the named site in the Sites tab. */
	public void tapSite(String name) {
		activity.selectTab(0);
		idle();
		ListView list = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof SitesFragment) {
				list = (ListView) f.getView().findViewById(R.id.list_view);
			}
		}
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
		if (!scheme.equals("ftp")) {
			clickButton(waitForDialog(activity.getString(R.string.unknown_certificate)), DialogInterface.BUTTON_POSITIVE);
		}
		waitIdle();
		assertTrue(log(), remote.isSessionActive());
	}

	public interface Check {
		boolean ok();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the check holds (background work posts to it). */
	public static void waitUntil(Check check) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (check.ok()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the Remote tab has no task running and is not halfway connected. */
	public void waitIdle() {
		try {
			waitUntil(new Check() { public boolean ok() { return !remote.checkBusy(false) && (!remote.isConnected() || remote.isSessionActive()) && !progressShown(); } });
		} catch (AssertionError e) {
			throw new AssertionError("timed out; log:\n" + log());
		}
	}

	/** A progress dialog (a running task) is showing. */
	public static boolean progressShown() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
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
		remote.getAdapter().deselectAll();
		for (String name : names) {
			FtpEntry entry = remote.getAdapter().findByName(name);
			if (!remote.getAdapter().hasSelection()) {
				remote.getAdapter().select(entry);
			} else {
				remote.getAdapter().toggleSelection(entry);
			}
		}
	}

	/** The Local tab, opened on the folder. */
	public LocalBrowserFragment openLocal(final File folder) {
		LocalBrowserFragment found = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof LocalBrowserFragment) {
				found = (LocalBrowserFragment) f;
			}
		}
		final LocalBrowserFragment local = found;
		waitUntil(new Check() { public boolean ok() { return !local.checkBusy(false); } });
		local.navigateTo(folder.getAbsolutePath());
		waitUntil(new Check() { public boolean ok() { return folder.getAbsolutePath().equals(local.getCurrentPath()) && !local.checkBusy(false); } });
		return local;
	}

	/** Taps the named entry of the Remote listing (opens a folder, activates a file). */
	public void tapItem(String name) {
		ListView list = (ListView) remote.getView().findViewById(R.id.list_view);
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
		return clickMenu(2, itemId);
	}

	/** Clicks a menu item of the given tab (selected first), if its menu shows it. */
	public boolean clickMenu(int tab, int itemId) {
		activity.selectTab(tab);
		android.view.Menu menu = new android.support.v7.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		android.view.MenuItem item = menu.findItem(itemId);
		if (item == null || !item.isVisible()) {
			return false;
		}
		activity.onOptionsItemSelected(item);
		idle();
		return true;
	}

	/** Waits for a shown dialog other than the given one. */
	public static Dialog waitForDialog(final Dialog previous) {
		waitUntil(new Check() { public boolean ok() { Dialog d = ShadowDialog.getLatestDialog(); return d != null && d != previous && d.isShowing(); } });
		return ShadowDialog.getLatestDialog();
	}

	public static void clickButton(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		idle();
	}

	/** Types into the dialog's text field and presses its positive button (InputDialog). */
	public static void input(Dialog dialog, String text) {
		((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
		clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** The Log tab's lines (one per entry). */
	public String log() {
		StringBuilder text = new StringBuilder();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof LogFragment) {
				android.widget.Adapter adapter = find(f.getView(), ListView.class).getAdapter();
				for (int i = 0; i < adapter.getCount(); i++) {
					if (adapter.getItem(i) instanceof LogEntry) {
						text.append(((LogEntry) adapter.getItem(i)).getMessage()).append('\n');
					}
				}
			}
		}
		return text.toString();
	}

	/** Waits for a shown dialog that shows the text (title, message or any view). */
	public static Dialog waitForDialog(final String text) {
		waitUntil(new Check() { public boolean ok() { Dialog d = ShadowDialog.getLatestDialog(); return d != null && d.isShowing() && shows(d.getWindow().getDecorView(), text); } });
		return ShadowDialog.getLatestDialog();
	}

	static boolean shows(android.view.View view, String text) {
		if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	static <T> T find(android.view.View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static String read(File file) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Override
	public void close() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		server.close();
	}
}
