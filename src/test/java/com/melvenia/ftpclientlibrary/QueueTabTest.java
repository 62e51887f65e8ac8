/*
 * Drives the Queue tab against a local FTP test server. The first test adds the remote selection
 * and then the local selection to the queue, and checks the rows, the upload's paths and the state
 * icon. The second test adds three remote files and runs the Queue tab's menu actions on the
 * selection: select all, clear it with Back, move, exclude, include, delete and delete finished.
 * The list is read through its adapter. Long taps call the list's listener directly, then let
 * queued UI work run.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static com.melvenia.ftpclientlibrary.TransferTestSupport.*;
import static org.junit.Assert.*;

import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Adding to the queue from both browsers, and the Queue tab's actions. */
@RunWith(RobolectricTestRunner.class)
public class QueueTabTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static ListView list(MainActivity a) {
		// The Queue tab's ListView, whose adapter rows are QueueItems.
		return (ListView) tab(a, QUEUE).getView().findViewById(R.id.list_view);
	}

	private static String names(MainActivity a) {
		ListView list = list(a);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			b.append(((TransferQueue.QueueItem) list.getAdapter().getItem(i)).getConnection().getName()).append(' ');
		return b.toString().trim();
	}

	private static void longTap(MainActivity a, int position) {
		ListView list = list(a);
		// The listener is called with a null view and id 0, so only the position selects the row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		idle();
	}

	@Test
	public void addToQueueFromBothBrowsersListsItemsWithStateIcons() throws Exception {
		File root = tmp.newFolder("srv");
		write(new File(root, "a.txt"), "hello");
		// The server root holds the folder dir and the file a.txt.
		write(new File(root, "dir/b.txt"), "world");
		try (FtpTestServer server = FtpTestServer.start(root)) {
			final MainActivity a = launchConnected(server);
			final LocalBrowserFragment local = tab(a, LOCAL);
			write(new File(local.getCurrentPath(), "up.txt"), "up");
			// The file is written behind the browser's back, so a refresh is needed before
			// select-all can see it.
			clickMenu(a, LOCAL, R.id.local_refresh_item);
			waitIdle(local);

			clickMenu(a, REMOTE, R.id.remote_select_all_item);
			clickMenu(a, REMOTE, R.id.remote_add_to_queue_item);
			waitIdle(tab(a, QUEUE));
			// A folder is queued as a single item, so two entries give the message "2 items
			// added".
			assertNotNull(findText(a.getWindow().getDecorView(), "2 items added to queue"));

			clickMenu(a, LOCAL, R.id.local_select_all_item);
			clickMenu(a, LOCAL, R.id.local_add_to_queue_item);
			waitIdle(tab(a, QUEUE));
			// the same selection again adds nothing
			clickMenu(a, LOCAL, R.id.local_add_to_queue_item);
			waitIdle(tab(a, QUEUE));

			a.selectTab(QUEUE);
			idle();
			// The order is the order of adding: the remote folder and file first, then the local
			// upload.
			assertEquals("dir a.txt up.txt", names(a));
			TransferQueue.QueueItem up = items()[2];
			assertEquals(TransferQueue.RemoteSource.UPLOAD, up.getType());
			// For an upload, getHost is the local source folder and getPath is the remote target
			// "/".
			assertEquals(local.getCurrentPath(), up.getHost());
			assertEquals("/", up.getPath());
			ListView list = list(a);
			// Calling getView with a null convertView inflates row 2 fresh, so the row's state
			// icon can be inspected.
			ImageView icon = (ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.image_view);
			assertNotNull(icon.getDrawable());
			assertEquals(TransferQueue.ItemState.WAITING, up.getState());
		}
	}

	@Test
	public void queueActionsSelectMoveExcludeIncludeDelete() throws Exception {
		File root = tmp.newFolder("srv");
		for (String n : new String[] {"a", "b", "c"}) write(new File(root, n), n);
		try (FtpTestServer server = FtpTestServer.start(root)) {
			final MainActivity a = launchConnected(server);
			clickMenu(a, REMOTE, R.id.remote_select_all_item);
			clickMenu(a, REMOTE, R.id.remote_add_to_queue_item);
			final QueueFragment queue = tab(a, QUEUE);
			waitIdle(queue);
			a.selectTab(QUEUE);
			idle();
			assertEquals("a b c", names(a));

			// select all, then Back clears the selection
			clickMenu(a, QUEUE, R.id.queue_select_all_item);
			// A selected row is shown as activated.
			assertTrue(list(a).getAdapter().getView(1, null, list(a)).isActivated());
			a.onBackPressed();
			idle();
			assertFalse(list(a).getAdapter().getView(1, null, list(a)).isActivated());
			// Back is consumed by clearing the selection and does not close the activity.
			assertFalse(a.isFinishing());

			// Position 2 is "c", so the moves below act on c alone.
			longTap(a, 2);
			clickMenu(a, QUEUE, R.id.queue_move_to_top_item);
			waitIdle(queue);
			assertEquals("c a b", names(a));
			clickMenu(a, QUEUE, R.id.queue_move_to_bottom_item);
			waitIdle(queue);
			assertEquals("a b c", names(a));
			// Clears the selection of c so the next long tap selects only a.
			a.onBackPressed();

			longTap(a, 0);
			clickMenu(a, QUEUE, R.id.queue_exclude_item);
			waitIdle(queue);
			assertEquals(TransferQueue.ItemState.EXCLUDED, items()[0].getState());
			clickMenu(a, QUEUE, R.id.queue_include_item);
			waitIdle(queue);
			assertEquals(TransferQueue.ItemState.WAITING, items()[0].getState());

			// a is still selected, so it is the one deleted.
			clickMenu(a, QUEUE, R.id.queue_delete_item);
			waitIdle(queue);
			assertEquals("b c", names(a));
			// the stored queue matches
			assertEquals(2, ClientApplication.getInstance().getStore().getQueueItems().length);

			// b is marked finished by hand, so delete finished removes only b.
			items()[0].setState(TransferQueue.ItemState.FINISHED);
			clickMenu(a, QUEUE, R.id.queue_delete_finished_item);
			waitIdle(queue);
			assertEquals("c", names(a));
		}
	}
}
