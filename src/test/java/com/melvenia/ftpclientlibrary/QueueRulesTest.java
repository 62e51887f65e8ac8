/*
 * Tests TransferQueue's rules directly on the application's queue, without any UI. The first test
 * covers duplicate detection, per-site blocking after a failure, the waiting-site list, reordering
 * and removal. The second test covers the counters behind getProgress. The third test writes
 * items, states, policies and per-file marks, then checks what a freshly built TransferQueue reads
 * back from the store.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static com.melvenia.ftpclientlibrary.TransferTestSupport.*;
import static org.junit.Assert.*;

import com.melvenia.ftpclientlibrary.TransferQueue.ItemState;
import com.melvenia.ftpclientlibrary.TransferQueue.QueueItem;
import com.melvenia.ftpclientlibrary.TransferQueue.RemoteSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Queue ordering, progress counting, persistence of the queue and its files. */
@RunWith(RobolectricTestRunner.class)
public class QueueRulesTest {
	/**
	 * The two sites differ only by user name, which is enough for the queue to treat them as
	 * separate sites.
	 */
	private final Site siteA = site(21, "anna"), siteB = site(21, "bert");

	/**
	 * Null entries print as "-", because removeItems sets to null the entries it did not remove.
	 */
	private static String names(QueueItem[] items) {
		StringBuilder b = new StringBuilder();
		for (QueueItem i : items) b.append(i == null ? "-" : i.getConnection().getName()).append(' ');
		return b.toString().trim();
	}

	/**
	 * Names starting with "a" go to siteA and all others go to siteB. Each entry is a download
	 * with modified time 1000 and size 10, under REPLACE.
	 */
	private TransferQueue queueOf(String... names) {
		TransferQueue q = ClientApplication.getInstance().getTransferQueue();
		for (String n : names)
			q.enqueue(record(RemoteSource.DOWNLOAD, n.startsWith("a") ? siteA : siteB, "/r", "/l", file(n, 1000L, 10L),
					ConflictPolicy.REPLACE));
		return q;
	}

	@Test
	public void orderingFailuresBlockTheirSiteAndMovesKeepTheGivenOrder() {
		TransferQueue q = queueOf("a1", "a2", "b1", "a3");
		QueueItem[] it = q.getItems();
		// a request equal to a queued item is not added again
		assertEquals(0, q.enqueue(record(RemoteSource.DOWNLOAD, site(21, "anna"), "/r", "/l", file("a1", 5L, 5L), ConflictPolicy.KEEP)));
		// Only the direction differs here, yet this item is added. That makes the queue a1 a2 b1
		// a3 a1.
		assertEquals(1, q.enqueue(record(RemoteSource.UPLOAD, siteA, "/r", "/l", file("a1", 5L, 5L), ConflictPolicy.KEEP)));

		assertSame(it[0], q.findWaitingItem(siteA));
		it[0].setState(ItemState.FAILED);
		// siteB is unaffected by siteA's failure.
		assertNull(q.findWaitingItem(siteA)); // a failure holds back the site's later items
		assertSame(it[2], q.findWaitingItem(siteB));
		it[0].setState(ItemState.EXCLUDED);
		// An excluded item, unlike a failed one, does not hold back the site's later items.
		assertSame(it[1], q.findWaitingItem(siteA));

		// one worker site per connection with waiting items and none active
		assertEquals(2, q.getWaitingSites().length);
		// An active item takes its site out of the waiting list, so only siteB is left.
		it[1].setState(ItemState.ACTIVE);
		Site[] sites = q.getWaitingSites();
		assertEquals(1, sites.length);
		assertEquals("bert", sites[0].getUsername());

		// The items move to the front in the given order, a3 before b1, not in queue order. a1 a2
		// b1 a3 a1 becomes a3 b1 a1 a2 a1.
		q.moveToFront(new QueueItem[] {it[3], it[2]});
		assertEquals("a3 b1 a1 a2 a1", names(q.getItems()));
		q.moveToEnd(new QueueItem[] {it[3]});
		assertEquals("b1 a1 a2 a1 a3", names(q.getItems()));

		// active items are not removed, and come back as null
		QueueItem[] remove = {it[1], it[2]};
		// it[1] is active, so only b1 is removed and the count is 1.
		assertEquals(1, q.removeItems(remove));
		assertEquals("- b1", names(remove));
		assertEquals("a1 a2 a1 a3", names(q.getItems()));
	}

	@Test
	public void progressCountsBaseAndMovedBytesAgainstARaisedLimit() {
		TransferQueue q = queueOf("a1", "a2");
		QueueItem item = q.getItems()[0];
		q.getItems()[1].setState(ItemState.FINISHED);
		// The other item is finished, so only this one counts.
		assertNull(q.getProgress()); // a waiting item: no progress known
		item.setState(ItemState.ACTIVE);
		assertNull(q.getProgress()); // no limit yet
		item.setLimit(1000L);
		item.addBaseBytes(200);
		item.addProgress(300);
		// (200 base + 300 moved) / 1000 = 0.5.
		assertEquals(0.5f, q.getProgress(), 0.0001f);
		// The moved total is now 900. Adding the 200 base gives 1100, which exceeds 1000, so the
		// limit is raised to 1100.
		item.addProgress(600); // past the limit: the limit follows
		// The order is moved 900, base 200, limit 1100, session 900. Passing true resets the
		// session counter afterwards.
		assertArrayEquals(new Long[] {900L, 200L, 1100L, 900L}, item.takeCounters(true));
		// (900 + 200) / 1100 = 1.0.
		assertEquals(1.0f, q.getProgress(), 0.0001f);
		assertEquals(Long.valueOf(0), item.takeCounters(false)[3]); // the snapshot reset the session bytes only
		item.setLimit(0L);
		assertNull(q.getProgress()); // no 0/0
		// a new run starts its counts again
		item.setState(ItemState.WAITING);
		item.setState(ItemState.ACTIVE);
		// Going back to WAITING and then ACTIVE again resets the moved and base counters.
		assertEquals(Long.valueOf(0), item.takeCounters(false)[0]);
		assertEquals(Long.valueOf(0), item.takeCounters(false)[1]);
		// two active items: no single progress
		q.getItems()[1].setState(ItemState.ACTIVE);
		q.getItems()[1].setLimit(10L);
		// getProgress reports a single item only, so two active items give null.
		assertNull(q.getProgress());
	}

	@Test
	public void storedQueueRestoresItemsStatesPolicyAndFiles() {
		TransferQueue q = ClientApplication.getInstance().getTransferQueue();
		// Port 2121 and user carla check that the site's own fields are stored, rather than those
		// of siteA or siteB.
		Site site = site(2121, "carla");
		// "two" has a null time and size, to check that nulls survive the round trip.
		q.enqueue(record(RemoteSource.UPLOAD, site, "/src", "/dst", file("one", 1234000L, 56L), ConflictPolicy.RESUME_IF_SMALLER),
				record(RemoteSource.DOWNLOAD, site, "/r", "/l", file("two", null, null), ConflictPolicy.KEEP),
				record(RemoteSource.DOWNLOAD, site, "/r", "/l", file("three", 1L, 1L), ConflictPolicy.REPLACE),
				record(RemoteSource.DOWNLOAD, site, "/r", "/l", file("four", 1L, 1L), ConflictPolicy.REPLACE),
				record(RemoteSource.DOWNLOAD, site, "/r", "/l", file("five", 1L, 1L), ConflictPolicy.REPLACE));
		QueueItem[] it = q.getItems();
		it[0].markPending("/dst/one/x");
		it[0].markPending("/dst/one/y");
		// x stays pending (STARTED) and y is completed.
		it[0].markCompleted("/dst/one/y");
		it[0].setState(ItemState.ACTIVE);
		it[1].setState(ItemState.FAILED);
		it[2].setState(ItemState.EXCLUDED);
		it[3].markPending("/l/four");
		// The finished item had a pending file row, but after restore it is NOT_FOUND, so
		// finishing drops its file rows.
		it[3].setState(ItemState.FINISHED);
		// Moving five to the front checks that the stored queue keeps this order.
		q.moveToFront(new QueueItem[] {it[4]});

		// A new TransferQueue reads only from the store, so everything asserted below came through
		// persistence.
		QueueItem[] back = new TransferQueue().getItems();
		assertEquals("five one two three four", names(back));
		QueueItem one = back[1];
		assertEquals(RemoteSource.UPLOAD, one.getType());
		// For this upload, getHost holds the "/src" source folder and getPath holds the "/dst"
		// target.
		assertEquals("/src", one.getHost());
		assertEquals("/dst", one.getPath());
		assertEquals(Long.valueOf(1234000L), one.getConnection().getModified());
		assertEquals(Long.valueOf(56L), one.getConnection().getSize());
		assertEquals(ConflictPolicy.RESUME_IF_SMALLER, one.getPolicy());
		assertEquals(ConflictPolicy.KEEP, back[2].getPolicy());
		assertEquals("127.0.0.1", one.getSite().getHost());
		assertEquals(2121, one.getSite().getPort());
		assertEquals("carla", one.getSite().getUsername());
		assertEquals(FtpTestServer.PASSWORD, one.getSite().getPassword());
		assertEquals("ftp", one.getSite().getProtocol().getScheme());
		assertNull(back[2].getConnection().getSize());
		// active and failed items come back waiting; excluded and finished stay
		assertEquals(ItemState.WAITING, one.getState());
		assertEquals(ItemState.WAITING, back[2].getState());
		assertEquals(ItemState.EXCLUDED, back[3].getState());
		assertEquals(ItemState.FINISHED, back[4].getState());
		assertEquals(TransferQueue.FileStatus.STARTED, one.getFileStatus("/dst/one/x"));
		assertEquals(TransferQueue.FileStatus.COMPLETED, one.getFileStatus("/dst/one/y"));
		assertEquals(TransferQueue.FileStatus.NOT_FOUND, back[4].getFileStatus("/l/four"));

		// removed items stay removed
		q.removeItems(new QueueItem[] {it[2]});
		// Removing it[2] ("three") is reflected by the next read from the store.
		assertEquals("five one two four", names(new TransferQueue().getItems()));
	}
}
