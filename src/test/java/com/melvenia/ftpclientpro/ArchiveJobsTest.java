/*
 * Tests the Archive, Extract and Checksum jobs of the Local tab's context menu, run through
 * DialogsTestSupport over a temporary folder. Each test lays out files and selects some of them.
 * It runs the menu item and answers the dialogs that follow by pressing their buttons. Then it
 * checks the zip entries, the extracted files or the checksum rows and share text. The archive and
 * extract tests each set up a name collision so that the replace question appears.
 */
package com.melvenia.ftpclientpro;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvenia.ftpclientlibrary.CryptoUtil;
import com.melvenia.ftpclientlibrary.DialogsTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The three jobs of the Local tab's context menu: Archive, Extract, Checksum. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveJobsTest {
	/**
	 * Menu item ids come from the library's R; the unqualified R in this file is this package's,
	 * which the layout ids below use.
	 */
	private static final int LOCAL_ARCHIVE = com.melvenia.ftpclientlibrary.R.id.local_archive_item;
	private static final int LOCAL_EXTRACT = com.melvenia.ftpclientlibrary.R.id.local_extract_item;
	private static final int LOCAL_CHECKSUM = com.melvenia.ftpclientlibrary.R.id.local_checksum_item;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a zip of name/content pairs (a name ending in "/" is a folder). */
	static File zip(File file, String... pairs) throws Exception {
		// Pairs must come in even numbers; an odd count reads one past the end of the array and
		// throws.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < pairs.length; i += 2) {
			out.putNextEntry(new ZipEntry(pairs[i]));
			// A null content leaves the entry empty, as a "/" folder entry needs.
			if (pairs[i + 1] != null) {
				out.write(pairs[i + 1].getBytes("UTF-8"));
			}
			out.closeEntry();
		}
		// Closing writes the zip's central directory, without which ZipFile cannot open the
		// result.
		out.close();
		return file;
	}

	@Test
	public void archiveSelectionReplacingExistingName() throws Exception {
		File dir = tmp.newFolder("work");
		write(new File(dir, "a.txt"), "alpha");
		write(new File(dir, "sub/b.txt"), "beta");
		// An existing sub.zip, so the proposed name collides and the replace question appears.
		write(new File(dir, "sub.zip"), "old");
		DialogsTestSupport s = new DialogsTestSupport(dir);
		s.select("a.txt", "sub");
		assertTrue(s.clickMenu(LOCAL_ARCHIVE));
		Dialog nameDialog = latestDialog();
		// The name proposed for this selection is sub.zip, the colliding one.
		assertEquals("sub.zip", ((EditText) nameDialog.findViewById(R.id.folder_edit_text)).getText().toString());
		press(nameDialog, DialogInterface.BUTTON_POSITIVE);
		// the name exists: Replace / Cancel, the name dialog stays open behind it
		Dialog replace = latestDialog();
		assertTrue(nameDialog.isShowing());
		press(replace, DialogInterface.BUTTON_POSITIVE);
		// Confirming Replace also closes the name dialog.
		assertFalse(nameDialog.isShowing());
		// Waits for the job's own dialog to close before reading the zip.
		DialogsTestSupport.waitUntilGone(latestDialog());

		ZipFile zip = new ZipFile(new File(dir, "sub.zip"));
		ArrayList<String> entries = new ArrayList<>();
		for (ZipEntry e : Collections.list(zip.entries())) {
			entries.add(e.getName());
		}
		// The folder entry comes before its file, and the sub entries come before a.txt.
		assertEquals(Arrays.asList("sub/", "sub/b.txt", "a.txt"), entries);
		assertEquals("beta", new String(zip.getInputStream(zip.getEntry("sub/b.txt")).readAllBytes(), "UTF-8"));
		assertEquals("alpha", new String(zip.getInputStream(zip.getEntry("a.txt")).readAllBytes(), "UTF-8"));
		zip.close();
	}

	@Test
	public void extractIntoNamedFolderAskingOnConflictAndDeletingArchive() throws Exception {
		File dir = tmp.newFolder("work");
		// Entries: x.txt, an empty folder d/ and d/y.txt.
		zip(new File(dir, "arc.zip"), "x.txt", "new x", "d/", null, "d/y.txt", "y");
		// An existing out/x.txt collides with the archive's x.txt once the target folder is
		// changed to out.
		write(new File(dir, "out/x.txt"), "old x");
		write(new File(dir, "keep.txt"), "keep");
		DialogsTestSupport s = new DialogsTestSupport(dir);
		s.select("arc.zip");
		assertTrue(s.clickMenu(LOCAL_EXTRACT));
		Dialog dialog = latestDialog();
		EditText folder = (EditText) dialog.findViewById(R.id.folder_edit_text);
		// The proposed folder is the archive's name without .zip.
		assertEquals("arc", folder.getText().toString());
		folder.setText("out");
		// Ticks the option to delete the archive after extracting.
		dialog.findViewById(R.id.delete_source_files_check_box).performClick();
		idle();
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// out/x.txt exists: the file-exists question, answered Replace
		Dialog exists = waitForDialogWith(com.melvenia.ftpclientlibrary.R.id.replace_radio_button);
		// meanwhile the user selects another file: only the extracted archive is deleted at the end
		s.select("keep.txt");
		exists.findViewById(com.melvenia.ftpclientlibrary.R.id.replace_radio_button).performClick();
		press(exists, DialogInterface.BUTTON_POSITIVE);
		// Deleting the archive is the last step, so its disappearance marks the end of the job.
		waitUntil(() -> !new File(dir, "arc.zip").exists());
		assertFalse(latestDialog().isShowing());

		assertEquals("new x", read(new File(dir, "out/x.txt")));
		assertEquals("y", read(new File(dir, "out/d/y.txt")));
		// The file selected during the job survives; only the archive was deleted.
		assertTrue(new File(dir, "keep.txt").exists());
	}

	@Test
	public void checksumOfSelectedFiles() throws Exception {
		File dir = tmp.newFolder("work");
		write(new File(dir, "a.txt"), "alpha");
		write(new File(dir, "b.txt"), "beta");
		write(new File(dir, "c.txt"), "not selected");
		DialogsTestSupport s = new DialogsTestSupport(dir);
		s.select("a.txt", "b.txt");
		assertTrue(s.clickMenu(LOCAL_CHECKSUM));
		AlertDialog algorithms = (AlertDialog) latestDialog();
		ListView list = algorithms.getListView();
		// The MD5 row is found by its label rather than by its position in the list.
		int md5 = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("MD5".equals(list.getAdapter().getItem(i).toString())) {
				md5 = i;
			}
		}
		// More than one algorithm is offered.
		assertTrue(list.getAdapter().getCount() > 1);
		list.performItemClick(list.getAdapter().getView(md5, null, list), md5, md5);
		idle();
		// progress, then the result dialog with its list
		Dialog result = waitForDialogWith(R.id.list_view);

		ListAdapter rows = ((ListView) result.findViewById(R.id.list_view)).getAdapter();
		// One row for each selected file; c.txt was not selected.
		assertEquals(2, rows.getCount());
		View row = rows.getView(1, null, null);
		assertEquals("b.txt", ((TextView) row.findViewById(R.id.filename)).getText().toString());
		byte[] digest = MessageDigest.getInstance("MD5").digest("beta".getBytes("UTF-8"));
		// The row shows the digest in hex with a space between bytes.
		assertEquals(CryptoUtil.toHexWithSeparator(digest, " "), ((TextView) row.findViewById(R.id.checksum)).getText().toString());

		press(result, DialogInterface.BUTTON_NEUTRAL);
		Intent share = shadowOf(s.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text puts the unseparated hex, a space and the file name on one line for each
		// file.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(CryptoUtil.toHexWithSeparator(digest, "") + " b.txt\n"));
	}
}
