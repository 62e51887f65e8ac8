/*
 * Checks that TransferService leaves, replaces or resumes targets that already exist, according to
 * each queue item's policy. The test fills a server root, a local download folder and a local
 * upload folder with clashing files, using set modification times and sizes. It then enqueues five
 * downloads and two uploads straight into the application's transfer queue and starts the service
 * through Robolectric. After every item is FINISHED, it compares each target's contents and reads
 * the base-byte counters of the kept item and the resumed item.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static com.melvenia.ftpclientlibrary.TransferTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.melvenia.ftpclientlibrary.TransferQueue.RemoteSource;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The conflict policy a queue item carries, applied by TransferService to targets that exist. */
@RunWith(RobolectricTestRunner.class)
public class TransferConflictTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * One day in milliseconds (86,400,000); 2 * DAY moves a timestamp two days before or after
	 * now, far enough that no clock skew can change which side is newer.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * Builds the queued entry from the source file as it is on disk, so the record carries the
	 * real timestamp and size that the time and size policies work with.
	 */
	private static FtpEntry entryOf(File f) {
		return file(f.getName(), f.lastModified(), f.length());
	}

	@Test
	public void queuedItemsKeepReplaceIfOlderResumeOrReplaceExistingTargets() throws Exception {
		File root = tmp.newFolder("srv"), dst = tmp.newFolder("dst"), src = tmp.newFolder("src");
		long now = System.currentTimeMillis();
		// Each of these sources holds "remote" (6 bytes), which the assertions use to tell a
		// replaced target from a kept one.
		for (String n : new String[] {"keep", "older", "newer", "replace", "up-keep", "up-older"}) write(new File(root, n), "remote");
		// Seven bytes, longer than the 3-byte local "XYZ", so RESUME_IF_SMALLER has a smaller
		// target to continue from.
		write(new File(root, "resume"), "remote!");
		write(new File(dst, "keep"), "L");
		write(new File(dst, "older"), "L");
		// The local target is two days older than the remote file, so REPLACE_IF_OLDER overwrites
		// it.
		new File(dst, "older").setLastModified(now - 2 * DAY);
		write(new File(dst, "newer"), "L");
		// The local target is two days newer than the remote file, so REPLACE_IF_OLDER leaves "L"
		// in place.
		new File(dst, "newer").setLastModified(now + 2 * DAY);
		write(new File(dst, "replace"), "L");
		write(new File(dst, "resume"), "XYZ");
		write(new File(src, "up-keep"), "local");
		write(new File(src, "up-older"), "local");
		// For the upload, the local source is two days newer than the server's copy, so the remote
		// target counts as older and is replaced with "local".
		new File(src, "up-older").setLastModified(now + 2 * DAY);
		try (FtpTestServer server = FtpTestServer.start(root)) {
			Site site = site(server.plainPort, FtpTestServer.USER);
			TransferQueue q = ClientApplication.getInstance().getTransferQueue();
			String[] names = {"keep", "older", "newer", "replace", "resume"};
			// Paired by index with names, so each download gets the policy its target was set up
			// for.
			ConflictPolicy[] policies = {ConflictPolicy.KEEP, ConflictPolicy.REPLACE_IF_OLDER, ConflictPolicy.REPLACE_IF_OLDER,
					ConflictPolicy.REPLACE, ConflictPolicy.RESUME_IF_SMALLER};
			for (int i = 0; i < names.length; i++)
				q.enqueue(record(RemoteSource.DOWNLOAD, site, "/", dst.getPath(), entryOf(new File(root, names[i])), policies[i]));
			// For an upload the direction is reversed: the local src folder is the source and the
			// server root is the target.
			q.enqueue(record(RemoteSource.UPLOAD, site, src.getPath(), "/", entryOf(new File(src, "up-keep")), ConflictPolicy.KEEP),
					record(RemoteSource.UPLOAD, site, src.getPath(), "/", entryOf(new File(src, "up-older")), ConflictPolicy.REPLACE_IF_OLDER));

			// Creates and starts the service by hand with an explicit intent and start id 1,
			// bypassing the menus so that only the queued records drive the run.
			ServiceController<TransferService> c = Robolectric.buildService(TransferService.class,
					new Intent(RuntimeEnvironment.getApplication(), TransferService.class)).create().startCommand(0, 1);
			// Kept items must also reach FINISHED, or this wait never ends.
			waitForAll(TransferQueue.ItemState.FINISHED);
			c.destroy();

			assertEquals("L", read(new File(dst, "keep")));
			assertEquals("remote", read(new File(dst, "older")));
			assertEquals("L", read(new File(dst, "newer")));
			assertEquals("remote", read(new File(dst, "replace")));
			// Resume keeps the 3 local bytes "XYZ" and appends "remote!" from offset 3, which is
			// "ote!", giving "XYZote!".
			assertEquals("XYZote!", read(new File(dst, "resume")));
			assertEquals("remote", read(new File(root, "up-keep")));
			assertEquals("local", read(new File(root, "up-older")));
			// a kept target counts as done: base bytes are the source's size
			assertEquals(Long.valueOf(6), q.getItems()[0].takeCounters(false)[1]);
			// Item 4 is the resumed one, so its base is the 3 bytes that were already in the local
			// file, not the 7-byte source.
			assertEquals(Long.valueOf(3), q.getItems()[4].takeCounters(false)[1]);
		}
	}
}
