/*
 * Exercises dialogs shown through a tab's showDialog on a test folder. It covers answering and
 * dismissing a confirmation, and keeping shown and queued dialogs across a pause and resume of the
 * main activity.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DialogLayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Local tab, Delete: the confirmation appears through showDialog, its answer runs, and it goes away. */
	@Test
	public void dialogShownAnsweredAndDismissed() throws Exception {
		final File dir = tmp.newFolder("work");
		write(new File(dir, "a.txt"), "alpha");
		DialogsTestSupport s = new DialogsTestSupport(dir);
		s.select("a.txt");
		assertTrue(s.clickMenu(R.id.local_delete_item));
		Dialog dialog = latestDialog();
		assertTrue(dialog.isShowing());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		// Deletion runs after the answer, so the test polls until the file is gone and the tab no
		// longer reports busy.
		waitUntil(() -> !new File(dir, "a.txt").exists() && !s.local.checkBusy(false));
	}

	/** Pause (detach) with a shown dialog and one queued by a worker thread but never shown; RecreateDialogsTest has rotation. */
	@Test
	public void detachAndReattach() throws Exception {
		final File dir = tmp.newFolder("work");
		final DialogsTestSupport s = new DialogsTestSupport(dir);
		final MessageDialog shown = new MessageDialog("shown");
		s.local.showDialog(shown);
		idle();
		Dialog first = shown.getDialog();
		assertTrue(first.isShowing());
		final MessageDialog queued = new MessageDialog("queued");
		// Called from another thread, showDialog does not show the dialog at once; the test
		// expects getDialog to stay null until the main thread runs.
		Thread worker = new Thread(new Runnable() { public void run() { s.local.showDialog(queued); } });
		worker.start();
		worker.join();
		assertNull(queued.getDialog());
		// Pausing dismisses the shown dialog and clears its reference. After resume, both it and
		// the queued one must be showing.
		s.controller.pause();
		assertFalse(first.isShowing());
		assertNull(shown.getDialog());
		idle();
		s.controller.resume();
		idle();
		assertTrue(shown.getDialog().isShowing());
		assertTrue(queued.getDialog().isShowing());
	}
}
