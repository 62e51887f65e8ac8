package com.melvenia.ftpclientlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Launches MainActivity (optionally connected to a loopback FTP server) and drives its tabs. */
final class TransferTestSupport {
	static final int LOCAL = 1, REMOTE = 2, QUEUE = 3, LOG = 4;

	static MainActivity launch(Intent intent) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<MainActivity> c = (intent == null ? Robolectric.buildActivity(MainActivity.class)
				: Robolectric.buildActivity(MainActivity.class, intent)).setup();
		idle();
		return c.get();
	}

	/** Launches with a VIEW intent for the server's plain port; waits until the Remote tab lists the root. */
	static MainActivity launchConnected(FtpTestServer server) {
		MainActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://" + FtpTestServer.USER + ":"
				+ FtpTestServer.PASSWORD + "@127.0.0.1:" + server.plainPort + "/")));
		final RemoteBrowserFragment remote = tab(a, REMOTE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return remote.isSessionActive() && !remote.checkBusy(false);
			}
		});
		return a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
				idle();
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}
		idle();
	}

	@SuppressWarnings("unchecked")
	static <T extends ProgressFragment> T tab(MainActivity a, int index) {
		return (T) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
	}

	/** Selects the tab and runs one of its menu items as the toolbar does. */
	static void menu(MainActivity a, int tab, int itemId) {
		a.selectTab(tab);
		idle();
		a.onOptionsItemSelected(new RoboMenuItem(itemId));
		idle();
	}

	static TransferQueue.QueueItem[] items() {
		return ClientApplication.getInstance().getTransferQueue().getItems();
	}

	/** Waits until every queue item is in the given state. */
	static void waitForAll(final TransferQueue.ItemState state) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (TransferQueue.QueueItem item : items()) if (item.getState() != state) return false;
				return true;
			}
		});
	}

	/** Waits until the tab is no longer busy (its background task ended). */
	static void waitIdle(final ProgressFragment f) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !f.checkBusy(false);
			}
		});
	}

	/** Runs the service as Robolectric does for the start request the program sent last. */
	static ServiceController<TransferService> runService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent == null) throw new AssertionError("no service started");
		return Robolectric.buildService(TransferService.class, intent).create().startCommand(0, 1);
	}

	/** Hands the next start request (pause, resume, start) to a running service. */
	static void deliver(ServiceController<TransferService> c) {
		c.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
		idle();
	}

	/** The text of the first TextView under root whose text contains part, or null. */
	static String findText(View root, String part) {
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(part))
			return ((TextView) root).getText().toString();
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				String s = findText(((ViewGroup) root).getChildAt(i), part);
				if (s != null) return s;
			}
		return null;
	}

	/** The Log tab's entries, one message a line (session markers as "--"). */
	static String logText(MainActivity a) {
		ListView list = (ListView) tab(a, LOG).getView().findViewById(R.id.list_view);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof LogEntry) b.append(o == LogEntry.NEW_SESSION_ENTRY ? "--" : ((LogEntry) o).getMessage()).append('\n');
		}
		return b.toString();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	/** A plain FTP site as MainActivity builds one from an ftp:// link. */
	static Site site(int port, String user) {
		return new Site("", ClientApplication.getInstance().findProtocolByScheme("ftp"), "127.0.0.1", port, user,
				FtpTestServer.PASSWORD, "", false, "", "/", true, Site.SecurityMode.PREFER_SECURE, false, false, "UTC",
				"ISO-8859-1", "", false, "", "", false, false, false, 0, "", 0, "", "");
	}

	static TransferRecord record(TransferQueue.RemoteSource type, Site site, String source, String target,
			FtpEntry entry, ConflictPolicy policy) {
		TransferRecord r = new TransferRecord();
		r.type = type;
		r.site = site;
		r.host = source;
		r.path = target;
		r.entry = entry;
		r.overwriteMode = policy;
		return r;
	}

	static FtpEntry file(String name, Long modified, Long size) {
		return new FtpEntry(FtpEntry.EntryType.FILE, name, modified, size, null, null, null);
	}
}
