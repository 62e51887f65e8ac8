package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Launches MainActivity connected to a loopback FTP server, drives its queue and the TransferService. */
final class TransferTestSupport {
	/** Launches with a VIEW intent for the server's plain port; waits until the Remote tab lists the root. */
	static MainActivity launchConnected(FtpTestServer server) {
		MainActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://" + FtpTestServer.USER + ":"
				+ FtpTestServer.PASSWORD + "@127.0.0.1:" + server.plainPort + "/")));
		final RemoteBrowserFragment remote = tab(a, REMOTE);
		// Waits for the session and for the root listing to finish.
		waitUntil(() -> remote.isSessionActive() && !remote.checkBusy(false));
		return a;
	}

	/** Launches connected and adds every entry of the server's root to the queue. */
	static MainActivity launchQueued(FtpTestServer server) {
		MainActivity a = launchConnected(server);
		clickMenu(a, REMOTE, R.id.remote_select_all_item);
		clickMenu(a, REMOTE, R.id.remote_add_to_queue_item);
		// Waits for the Queue tab so the added items are present when this returns.
		waitIdle(tab(a, QUEUE));
		return a;
	}

	static TransferQueue.QueueItem[] items() {
		return ClientApplication.getInstance().getTransferQueue().getItems();
	}

	/** Waits until every queue item is in the given state. */
	static void waitForAll(final TransferQueue.ItemState state) {
		waitUntil(() -> {
			// An empty queue passes at once.
			for (TransferQueue.QueueItem item : items()) if (item.getState() != state) return false;
			return true;
		});
	}

	/** Runs the service as Robolectric does for the start request the program sent last. */
	static ServiceController<TransferService> runService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Fails clearly rather than building the service with a null intent.
		if (intent == null) throw new AssertionError("no service started");
		// Start id 1; deliver() uses 2.
		return Robolectric.buildService(TransferService.class, intent).create().startCommand(0, 1);
	}

	/** Hands the next start request (pause, resume, start) to a running service. */
	static void deliver(ServiceController<TransferService> c) {
		// getNextStartedService() gives null when no request was sent since the last call.
		c.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
		idle();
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
		// The source folder goes in host and the target in path.
		r.host = source;
		r.path = target;
		r.entry = entry;
		r.overwriteMode = policy;
		return r;
	}

	static FtpEntry file(String name, Long modified, Long size) {
		// The remaining fields are null.
		return new FtpEntry(FtpEntry.EntryType.FILE, name, modified, size, null, null, null);
	}
}
