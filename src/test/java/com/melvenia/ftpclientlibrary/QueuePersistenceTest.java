/*
 * Checks that a download stopped partway stays in the stored queue and resumes rather than
 * restarting. Robolectric does not run services by itself, so the test takes the Intent sent by
 * the start item, builds TransferService from it and drives its lifecycle by hand. After the stop,
 * the test clears the application's cached queue and relaunches, so the queue is read back from
 * the store. Before the second run it overwrites the bytes already downloaded with 'Y'. Any 'Y'
 * left at the end therefore proves the transfer continued from the partial length.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static com.melvenia.ftpclientlibrary.TransferTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Stop, and the queue kept across restarts: a partly done item resumes. */
@RunWith(RobolectricTestRunner.class)
public class QueuePersistenceTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stoppedItemIsKeptAcrossRestartAndResumesThroughQueueFiles() throws Exception {
		File root = tmp.newFolder("srv");
		// 4 << 20 is 4,194,304 ASCII characters, the same number of bytes, so a transfer is still
		// running when Stop is clicked.
		char[] big = new char[4 << 20];
		Arrays.fill(big, 'x');
		write(new File(root, "big.bin"), new String(big));
		try (FtpTestServer server = FtpTestServer.start(root)) {
			MainActivity a = launchQueued(server);
			final File local = new File(((LocalBrowserFragment) tab(a, LOCAL)).getCurrentPath(), "big.bin");

			clickMenu(a, QUEUE, R.id.queue_start_item);
			// This is the Intent the Start item sent, reused to build the service and later to
			// deliver its start command.
			Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			ServiceController<TransferService> c = Robolectric.buildService(TransferService.class, start).create();
			clickMenu(a, QUEUE, R.id.queue_pause_item);
			deliver(c);
			c.withIntent(start).startCommand(0, 3);
			waitUntil(() -> local.length() > 0);
			// Stop: the service ends, the unfinished item goes back to waiting
			clickMenu(a, QUEUE, R.id.queue_stop_item);
			c.destroy();
			assertEquals(TransferQueue.ItemState.WAITING, items()[0].getState());
			long partial = local.length();
			// Strictly between 0 and the full size, so the stop really cut the file short.
			assertTrue(partial > 0 && partial < big.length);

			// Restart: a new queue read from the store, shown by a new main screen
			ReflectionHelpers.setField(ClientApplication.getInstance(), "transferQueue", null);
			// The cached queue was cleared just above, so the relaunched screen builds a new queue
			// from the store.
			a.finish();
			a = launchConnected(server);
			TransferQueue.QueueItem item = items()[0];
			assertEquals(1, items().length);
			assertEquals("big.bin", item.getConnection().getName());
			assertEquals(Long.valueOf(big.length), item.getConnection().getSize());
			assertEquals(local.getParent(), item.getPath());
			// The local file's queue_files row still marks it as started, and that is what lets
			// the next run resume it.
			assertEquals(TransferQueue.FileStatus.STARTED, item.getFileStatus(local.getPath()));
			// the bytes already there are kept: mark them, then run the queue again
			try (RandomAccessFile f = new RandomAccessFile(local, "rw")) {
				// This writes a run of `partial` 'Y' bytes at offset 0. A resume leaves them in
				// place, while a fresh download would overwrite them with 'x'.
				f.write(new String(new char[(int) partial]).replace('\0', 'Y').getBytes());
			}
			clickMenu(a, QUEUE, R.id.queue_start_item);
			c = runService();
			waitForAll(TransferQueue.ItemState.FINISHED);
			c.destroy();
			assertEquals(big.length, local.length());
			String text = read(local);
			// With partial = 1,000,000, the Ys fill indices 0 to 999,999, so lastIndexOf gives
			// 999,999 and adding one gives 1,000,000. After a full restart no Y remains, and the
			// result would be 0.
			assertEquals(partial, text.lastIndexOf('Y') + 1);
			// a finished item leaves no queue_files rows
			assertEquals(TransferQueue.FileStatus.NOT_FOUND, item.getFileStatus(local.getPath()));
			// The item's id is private, so it is read by reflection to query the store directly.
			assertEquals(0, ClientApplication.getInstance().getStore().getQueueFilePaths((Long) ReflectionHelpers.getField(item, "id"), false).length);
		}
	}
}
