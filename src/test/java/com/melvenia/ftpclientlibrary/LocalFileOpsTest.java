package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** Local tab: new folder / file, rename, delete, copy / cut / paste, size. */
@RunWith(RobolectricTestRunner.class)
public class LocalFileOpsTest {

	/**
	 * Opens the dialog behind a menu item and types text into it, without pressing any button.
	 */
	static Dialog input(LocalTestSupport s, int item, String text, Dialog previous) {
		assertTrue(s.click(item));
		Dialog d = waitForDialog(previous);
		EditText edit = (EditText) d.findViewById(R.id.edit_text);
		edit.setText(text);
		return d;
	}

	/** Launches on root, selects d (long press) and a.txt (its icon) and clicks the menu item. */
	static LocalTestSupport selectAndClick(File root, int item) {
		LocalTestSupport s = new LocalTestSupport(root);
		s.longPress("d");
		s.icon("a.txt").performClick();
		assertTrue(s.click(item));
		return s;
	}

	/** New folder and new file (OK disabled for a bad name; an existing name asks first), rename. */
	@Test
	public void newFolderNewFileAndRename() throws Exception {
		File root = LocalTestSupport.root();
		LocalTestSupport.write(root, "a.txt", "x");
		LocalTestSupport s = new LocalTestSupport(root);

		// ".." is refused, so OK stays disabled.
		Dialog d = input(s, R.id.local_new_folder_item, "..", null);
		assertFalse(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) d.findViewById(R.id.edit_text)).setText("docs");
		press(d, DialogInterface.BUTTON_POSITIVE);
		s.waitIdle();
		assertTrue(new File(root, "docs").isDirectory());
		assertEquals(Arrays.asList("docs", "a.txt"), s.shown());

		// A.TXT clashes with a.txt, so the existence check ignores case.
		Dialog f = input(s, R.id.local_new_file_item, "A.TXT", d);
		press(f, DialogInterface.BUTTON_POSITIVE);
		Dialog exists = waitForDialog(f);
		assertEquals("A.TXT already exists.", message(exists));
		// Declining leaves the new-file dialog usable for another name.
		press(exists, DialogInterface.BUTTON_NEGATIVE);
		((EditText) f.findViewById(R.id.edit_text)).setText("b.txt");
		press(f, DialogInterface.BUTTON_POSITIVE);
		s.waitIdle();
		assertTrue(new File(root, "b.txt").isFile());
		assertEquals(Arrays.asList("docs", "a.txt", "b.txt"), s.shown());

		s.longPress("a.txt");
		// The long press selects only a.txt, so rename acts on it.
		Dialog r = input(s, R.id.local_rename_item, "a.txt", f);
		assertFalse(((AlertDialog) r).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()); // same name
		((EditText) r.findViewById(R.id.edit_text)).setText("c.txt");
		press(r, DialogInterface.BUTTON_POSITIVE);
		s.waitIdle();
		assertFalse(new File(root, "a.txt").exists());
		assertEquals(Arrays.asList("docs", "b.txt", "c.txt"), s.shown());
	}

	/** Delete asks, then removes folders recursively behind a progress dialog and reloads. */
	@Test
	public void deleteConfirmsAndRecurses() throws Exception {
		File root = LocalTestSupport.root();
		// The file is nested two levels deep, so deleting d must recurse.
		LocalTestSupport.write(root, "d/e/deep.txt", "x");
		LocalTestSupport.write(root, "a.txt", "x");
		LocalTestSupport.write(root, "keep.txt", "x");
		LocalTestSupport s = selectAndClick(root, R.id.local_delete_item);
		Dialog confirm = waitForDialog(null);
		// d and a.txt make 2 items.
		assertEquals("Delete the 2 selected items?", message(confirm));
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		// The latest dialog after confirming is the progress dialog, not the confirmation.
		Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertNotSame(confirm, progress);
		s.waitDone();
		assertFalse(progress.isShowing());
		// Only keep.txt remains on disk; d went with its subfolder.
		assertEquals(Arrays.asList("keep.txt"), Arrays.asList(root.list()));
		assertEquals(Arrays.asList("keep.txt"), s.shown());
	}

	/** Copy, paste elsewhere (conflict asks; skip keeps the target), cut + paste moves, cancel cut/copy. */
	@Test
	public void copyCutPasteAndCancel() throws Exception {
		File root = LocalTestSupport.root();
		File src = new File(root, "src");
		File dst = new File(root, "dst");
		LocalTestSupport.write(src, "a.txt", "new");
		LocalTestSupport.write(src, "d/x.txt", "x");
		LocalTestSupport.write(dst, "a.txt", "old");
		LocalTestSupport s = new LocalTestSupport(root);
		s.tap("src");
		s.waitIdle();
		s.longPress("d");
		s.icon("a.txt").performClick();
		assertTrue(s.click(R.id.local_copy_item));
		s.activity.onBackPressed(); // clears the selection, keeps the clipboard
		assertFalse(s.menu().findItem(R.id.local_paste_item).isVisible()); // not into the source folder
		s.activity.onBackPressed(); // up
		s.waitIdle();
		s.tap("dst");
		s.waitIdle();
		assertTrue(s.click(R.id.local_paste_item));
		Dialog exists = waitForDialogWith(R.id.file); // the paste's progress dialog may show first
		assertEquals("a.txt", ((TextView) exists.findViewById(R.id.file)).getText().toString());
		press(exists, DialogInterface.BUTTON_POSITIVE); // Skip is preselected
		s.waitDone();
		assertEquals("old", read(new File(dst, "a.txt")));
		// Copying leaves the source in place.
		assertTrue(new File(dst, "d/x.txt").isFile());
		assertTrue(new File(src, "d/x.txt").isFile());
		assertEquals(Arrays.asList("d", "a.txt"), s.shown());
		assertFalse(s.menu().findItem(R.id.local_paste_item).isVisible()); // clipboard used up

		// cut, then cancel cut/copy; then cut + paste moves
		s.longPress("d");
		assertTrue(s.click(R.id.local_cut_item));
		s.activity.onBackPressed();
		// The second back goes up from dst to root, where pasting is offered.
		s.activity.onBackPressed();
		s.waitIdle();
		assertTrue(s.menu().findItem(R.id.local_paste_item).isVisible());
		assertTrue(s.click(R.id.local_cancel_cut_copy_item));
		assertFalse(s.menu().findItem(R.id.local_paste_item).isVisible());

		s.tap("dst");
		s.waitIdle();
		s.longPress("a.txt");
		assertTrue(s.click(R.id.local_cut_item));
		s.activity.onBackPressed();
		s.activity.onBackPressed();
		s.waitIdle();
		assertTrue(s.click(R.id.local_paste_item));
		s.waitDone();
		// a.txt now holds dst's "old" content, so the file moved from dst.
		assertEquals("old", read(new File(root, "a.txt")));
		assertFalse(new File(dst, "a.txt").exists());
		// Folders come first, then the moved file.
		assertEquals(Arrays.asList("dst", "src", "a.txt"), s.shown());
	}

	/** Size of the selection counts folders, files and bytes recursively. */
	@Test
	public void sizeOfSelection() throws Exception {
		File root = LocalTestSupport.root();
		LocalTestSupport.write(root, "d/x.txt", "12345");
		LocalTestSupport.write(root, "d/e/y.txt", "123");
		LocalTestSupport.write(root, "a.txt", "12");
		// Expected totals: folders d and d/e make 2, and files of 5, 3 and 2 bytes make 10 B in 3
		// files.
		LocalTestSupport s = selectAndClick(root, R.id.local_size_item);
		waitUntil(() -> shownDialog() != null // the result follows the progress
				 && message(shownDialog()).length() > 0);
		assertEquals("2 folders, 10 B in 3 files", message(shownDialog()));
	}
}
