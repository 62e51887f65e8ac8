package com.melvenia.ftpclientlibrary;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DialogLayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Local tab, Delete: the confirmation appears through showDialog, its answer runs, and it goes away. */
	@Test
	public void dialogShownAnsweredAndDismissed() throws Exception {
		final File dir = tmp.newFolder("work");
		Files.write(new File(dir, "a.txt").toPath(), "alpha".getBytes());
		DialogsTestSupport s = new DialogsTestSupport(dir);
		s.select("a.txt");
		assertTrue(s.clickMenu(R.id.local_delete_item));
		Dialog dialog = DialogsTestSupport.latestDialog();
		assertTrue(dialog.isShowing());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DialogsTestSupport.idle();
		assertFalse(dialog.isShowing());
		DialogsTestSupport.waitUntil(new DialogsTestSupport.Check() { public boolean ok() { return !new File(dir, "a.txt").exists() && !s.local.checkBusy(false); } });
	}

	/** Pause (rotation/detach) with a shown dialog and one queued by a worker thread but never shown. */
	@Test
	public void detachAndReattach() throws Exception {
		final File dir = tmp.newFolder("work");
		final DialogsTestSupport s = new DialogsTestSupport(dir);
		final MessageDialog shown = new MessageDialog("shown");
		s.local.showDialog(shown);
		DialogsTestSupport.idle();
		Dialog first = shown.getDialog();
		assertTrue(first.isShowing());
		final MessageDialog queued = new MessageDialog("queued");
		Thread worker = new Thread(new Runnable() { public void run() { s.local.showDialog(queued); } });
		worker.start();
		worker.join();
		assertNull(queued.getDialog());
		s.controller.pause();
		assertFalse(first.isShowing());
		assertNull(shown.getDialog());
		DialogsTestSupport.idle();
		s.controller.resume();
		DialogsTestSupport.idle();
		assertTrue(shown.getDialog().isShowing());
		assertTrue(queued.getDialog().isShowing());
		// rotation: the old activity goes with both dialogs listed, the new one starts clean
		s.controller.recreate();
		DialogsTestSupport.idle();
		assertFalse(shown.getDialog() != null && shown.getDialog().isShowing());
		assertFalse(s.controller.get().isFinishing());
	}
}
