package com.melvenia.ftpclientlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		SitesFragment s = null;
		RemoteBrowserFragment r = null;
		LocalBrowserFragment l = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof SitesFragment) s = (SitesFragment) f;
			if (f instanceof RemoteBrowserFragment) r = (RemoteBrowserFragment) f;
			if (f instanceof LocalBrowserFragment) l = (LocalBrowserFragment) f;
		}
		sites = s;
		remote = r;
		local = l;
	}

	public static Site site(String scheme, int port, String user, String password, String remoteDir, String key, String domain) {
		FileEntry protocol = ClientApplication.getInstance().findProtocolByScheme(scheme);
		return new Site("", protocol, "127.0.0.1", port, user, password, "", false, "", remoteDir, true, Site.SecurityMode.values()[0],
				false, false, "", "UTF-8", "", false, key, domain, true, false, false, 0, "", 0, "", "");
	}

	/** Taps the site in the Sites tab (connectSite), the Remote tab then connects. */
	public void connect(Site site) {
		sites.connectSite(site, false);
		idle();
	}

	public void waitConnected() {
		waitUntil(new Check() { public boolean ok() { return remote.isSessionActive() && !remote.checkBusy(false); } });
		waitIdle();
	}

	public void waitIdle() {
		waitUntil(new Check() { public boolean ok() { return !remote.checkBusy(false) && !local.checkBusy(false) && !dialogShowing(); } });
	}

	/** Transfers show a progress dialog until they end. */
	public static boolean dialogShowing() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	public List<String> names() {
		ArrayList<String> list = new ArrayList<>();
		for (FtpEntry e : remote.getAdapter().getDisplayedItems()) {
			list.add(e.getName() + (e.isDirectory() ? "/" : ""));
		}
		return list;
	}

	/** The Log tab's text. */
	public String log() throws Exception {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof LogFragment) {
				java.lang.reflect.Field field = LogFragment.class.getDeclaredField("adapter");
				field.setAccessible(true);
				Object adapter = field.get(f);
				java.lang.reflect.Method m = adapter.getClass().getDeclaredMethod("buildText");
				m.setAccessible(true);
				return (String) m.invoke(adapter);
			}
		}
		return null;
	}

	public static void select(BrowserFragment browser, String... names) {
		for (FtpEntry e : browser.getAdapter().getSelectedSorted()) {
			browser.getAdapter().toggleSelection(e);
		}
		for (String name : names) {
			browser.getAdapter().select(browser.getAdapter().findByName(name));
		}
	}

	/** Clicks a menu item of the given tab; false when the tab's menu hides it. */
	public boolean menu(int tab, int itemId) {
		activity.selectTab(tab);
		idle();
		android.view.Menu m = new android.support.v7.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(m);
		android.view.MenuItem item = m.findItem(itemId);
		if (item == null || !item.isVisible()) {
			return false;
		}
		activity.onOptionsItemSelected(item);
		idle();
		return true;
	}

	/** Waits for a showing dialog that holds the view, fills the given EditTexts (or clicks the view for a null text), presses a button. */
	public static AlertDialog answer(final int viewId, final int button, Object... idsAndTexts) {
		waitUntil(new Check() { public boolean ok() { Dialog d = ShadowDialog.getLatestDialog(); return d instanceof AlertDialog && d.isShowing() && d.findViewById(viewId) != null
				&& ((AlertDialog) d).getButton(button).getVisibility() == android.view.View.VISIBLE; } });
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			if (idsAndTexts[i + 1] == null) {
				d.findViewById((Integer) idsAndTexts[i]).performClick();
			} else {
				((EditText) d.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
			}
		}
		idle();
		d.getButton(button).performClick();
		idle();
		return d;
	}

	public static final int OK = DialogInterface.BUTTON_POSITIVE;
	public static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;

	public interface Check {
		boolean ok();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitUntil(Check check) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (check.ok()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static List<String> list(File dir) {
		String[] files = dir.list();
		Arrays.sort(files);
		ArrayList<String> out = new ArrayList<>();
		for (String f : files) {
			out.add(f + (new File(dir, f).isDirectory() ? "/" : ""));
		}
		return out;
	}
}
