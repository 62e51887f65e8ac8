/*
 * Drives TransferService by hand through Robolectric's ServiceController, handing it each start
 * request that the Queue tab menu sends. The queue comes from adding the server root on the Remote
 * tab, and it lives in the application singleton, so the Queue tab and the service see the same
 * items. The first test pauses before any work and checks the notification and the row. It
 * resumes, waits for the queue to finish and the service to stop itself, then checks Transfer info
 * and its share intent. The second test removes the source so that the item fails, then restores
 * it and waits for the automatic retry to finish.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static com.melvenia.ftpclientlibrary.TransferTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The queue run by TransferService (start, pause, resume, retry, finish) and Transfer info. */
@RunWith(RobolectricTestRunner.class)
public class TransferServiceTest {
	/**
	 * A fresh temporary folder per test for the served files.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * String.valueOf turns a missing title into "null" instead of throwing, so a comparison just
	 * fails.
	 */
	private static String notificationTitle(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	@Test
	public void startPauseResumeFinishesAndShowsTransferInfo() throws Exception {
		File root = tmp.newFolder("srv");
		// 2 << 20 is 2,097,152 single-byte characters, large enough that the item is still
		// transferring while the test inspects the paused state.
		char[] big = new char[2 << 20];
		Arrays.fill(big, 'x');
		write(new File(root, "big.bin"), new String(big));
		write(new File(root, "dir/sub/b.txt"), "world");
		try (FtpTestServer server = FtpTestServer.start(root)) {
			final MainActivity a = launchQueued(server);
			final File target = new File(((LocalBrowserFragment) tab(a, LOCAL)).getCurrentPath());

			// Start, with Pause pressed before the workers run
			clickMenu(a, QUEUE, R.id.queue_start_item);
			// The start request the Start menu item sent, kept so that it can be handed to the
			// service again later.
			Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			// Only create() is called here: the service exists and reports running, but it has not
			// yet handled the start request.
			ServiceController<TransferService> c = Robolectric.buildService(TransferService.class, start).create();
			assertTrue(TransferService.isRunning());
			// The pause request is handled before the start request, so the workers begin in the
			// paused state.
			clickMenu(a, QUEUE, R.id.queue_pause_item);
			deliver(c);
			assertTrue(TransferService.isPaused());
			assertEquals(a.getString(R.string.transfer_service_paused),
					notificationTitle(shadowOf(c.get()).getLastForegroundNotification()));
			// Now the saved start request is handled, with start id 3 following the 2 that deliver
			// used.
			c.withIntent(start).startCommand(0, 3);
			waitUntil(() -> items()[0].getStep() == TransferQueue.TransferStep.TRANSFERRING);
			// Gives the paused worker time to advance if pausing failed, so the state checks below
			// mean something.
			Thread.sleep(300);
			// paused inside the first item: nothing finishes, the second item waits
			assertEquals(TransferQueue.ItemState.ACTIVE, items()[0].getState());
			assertEquals(TransferQueue.ItemState.WAITING, items()[1].getState());
			// the active item's progress shows in its row
			ListView list = (ListView) tab(a, QUEUE).getView().findViewById(R.id.list_view);
			// Asks the adapter for a new row view, so the row reflects the item's current state.
			View row = list.getAdapter().getView(0, null, list);
			assertEquals(View.VISIBLE, row.findViewById(R.id.progress_bar).getVisibility());
			assertEquals(View.VISIBLE, row.findViewById(R.id.info_text_view).getVisibility());

			clickMenu(a, QUEUE, R.id.queue_resume_item);
			deliver(c);
			assertFalse(TransferService.isPaused());
			waitForAll(TransferQueue.ItemState.FINISHED);
			// All 2,097,152 bytes arrive after the resume.
			assertEquals(big.length, new File(target, "big.bin").length());
			assertEquals("world", read(new File(target, "dir/sub/b.txt")));
			// A final copy so the lambda below can capture the controller.
			final ServiceController<TransferService> service = c;
			// After the last item the service stops itself; the wait for this comes before looking
			// for the finished notification.
			waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
			NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
			boolean finished = false;
			// Every posted notification is checked, because the service is no longer in the
			// foreground when the finished one is posted.
			for (Notification n : shadowOf(nm).getAllNotifications())
				finished |= a.getString(R.string.transfer_service_finished).equals(notificationTitle(n));
			assertTrue(finished);
			c.destroy();
			// Destroying the service clears the static running flag.
			assertFalse(TransferService.isRunning());

			// Transfer info: tap an item
			a.selectTab(QUEUE);
			idle();
			// Tapping the second row opens its Transfer info dialog.
			list.performItemClick(null, 1, 0);
			idle();
			AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
			// The dialog shows the server host and the local target path.
			assertNotNull(findText(info.getWindow().getDecorView(), "127.0.0.1"));
			assertNotNull(findText(info.getWindow().getDecorView(), target.getPath()));
			assertTrue(((ListView) info.findViewById(R.id.list_view)).getAdapter().getCount() > 0);
			// The neutral button shares the transfer log; the RETR command in the text shows that
			// it carries the FTP exchange.
			info.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			Intent share = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("RETR"));
		}
	}

	@Test
	public void failedItemShowsErrorAndRetriesAfterTheDelay() throws Exception {
		File root = tmp.newFolder("srv");
		write(new File(root, "a.txt"), "hello");
		try (FtpTestServer server = FtpTestServer.start(root)) {
			// Stores the retry delay as the string "5", the form this preference key holds, and
			// loadPreferences makes the settings singleton reread it.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString(RuntimeEnvironment.getApplication().getString(R.string.key_retryDelay), "5").commit();
			ClientApplication.getInstance().getSettings().loadPreferences();
			final MainActivity a = launchQueued(server);
			final File target = new File(((LocalBrowserFragment) tab(a, LOCAL)).getCurrentPath());
			// Deleting the source after it was queued makes the download fail on the server side.
			new File(root, "a.txt").delete();

			clickMenu(a, QUEUE, R.id.queue_start_item);
			ServiceController<TransferService> c = runService();
			waitForAll(TransferQueue.ItemState.FAILED);
			ListView list = (ListView) tab(a, QUEUE).getView().findViewById(R.id.list_view);
			View row = list.getAdapter().getView(0, null, list);
			// The row of a failed item shows the trimmed waiting-to-retry text along with the file
			// name.
			assertNotNull(findText(row, a.getString(R.string.waiting_to_retry).trim()));
			assertNotNull(findText(row, "a.txt"));

			// Putting the file back is the only change, so reaching FINISHED shows that the retry
			// ran on its own after the delay.
			write(new File(root, "a.txt"), "hello");
			waitForAll(TransferQueue.ItemState.FINISHED);
			assertEquals("hello", read(new File(target, "a.txt")));
			c.destroy();
		}
	}
}
