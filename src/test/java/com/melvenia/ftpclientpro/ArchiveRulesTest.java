/*
 * Robolectric tests drive the local file browser through DialogsTestSupport. Each test builds
 * files in a temporary folder, selects entries, opens the archive or extract menu item, works the
 * dialog that appears and then checks the files on disk. formatChoice checks how many formats the
 * archive dialog offers, how the suggested name follows the chosen format, and which suffixes
 * enable Extract. zipSlipRefused and testOnlyWritesNothing run an extraction and read the outcome
 * from the message dialog that follows it.
 */
package com.melvenia.ftpclientpro;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.melvenia.ftpclientlibrary.DialogsTestSupport;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Rules the archive jobs rest on: format choice, zip-slip refusal, test-only mode. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveRulesTest {
	private static final int LOCAL_ARCHIVE = com.melvenia.ftpclientlibrary.R.id.local_archive_item;
	private static final int LOCAL_EXTRACT = com.melvenia.ftpclientlibrary.R.id.local_extract_item;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Opens the archive dialog for the given selection and counts the entries in its format
	 * spinner. It then presses the negative button so that the next call starts with no dialog
	 * open.
	 */
	private static int formats(DialogsTestSupport s, String... names) {
		s.select(names);
		assertTrue(s.clickMenu(LOCAL_ARCHIVE));
		Dialog dialog = latestDialog();
		int count = ((Spinner) dialog.findViewById(R.id.format_spinner)).getAdapter().getCount();
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		return count;
	}

	@Test
	public void formatChoice() throws Exception {
		File dir = tmp.newFolder("work");
		write(new File(dir, "a.txt"), "alpha");
		write(new File(dir, "sub/b.txt"), "beta");
		write(new File(dir, "t.tgz"), "");
		write(new File(dir, "u.tar.gz"), "");
		write(new File(dir, "v.ZIP"), "");
		DialogsTestSupport s = new DialogsTestSupport(dir);

		// Gzip only for one file, not for a folder or several entries
		assertEquals(2, formats(s, "sub"));
		// A mix of one file and one folder also yields two formats. A single plain file yields
		// three, as the block below shows.
		assertEquals(2, formats(s, "a.txt", "sub"));
		s.select("a.txt");
		assertTrue(s.clickMenu(LOCAL_ARCHIVE));
		Dialog dialog = latestDialog();
		Spinner format = (Spinner) dialog.findViewById(R.id.format_spinner);
		EditText name = (EditText) dialog.findViewById(R.id.folder_edit_text);
		assertEquals(3, format.getAdapter().getCount());
		// idle() lets the spinner listener run before the name is read. With index 1 the name
		// "a.txt" becomes "a.txt.tar.gz", and with index 2 it becomes "a.txt.gz".
		format.setSelection(1);
		idle();
		assertEquals("a.txt.tar.gz", name.getText().toString());
		format.setSelection(2);
		idle();
		assertEquals("a.txt.gz", name.getText().toString());
		// an invalid name keeps Archive disabled
		name.setText("");
		// getButton is reached through the support AlertDialog type, so the dialog is cast to it.
		assertFalse(((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		name.setText("a.txt.gz");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The job writes a.txt.gz, so the test waits for the dialog to close before reading the
		// file back.
		DialogsTestSupport.waitUntilGone(latestDialog());
		GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(dir, "a.txt.gz")));
		assertEquals("alpha", new String(in.readAllBytes(), "UTF-8"));
		in.close();

		// Extract is offered for the archive types only (suffixes match case-sensitively)
		for (String archive : new String[] { "t.tgz", "u.tar.gz", "a.txt.gz" }) {
			s.select(archive);
			assertTrue(archive, s.clickMenu(LOCAL_EXTRACT));
			press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		}
		// For these names clickMenu returns false, which means the Extract item is not offered.
		for (String other : new String[] { "v.ZIP", "a.txt", "sub" }) {
			s.select(other);
			assertFalse(other, s.clickMenu(LOCAL_EXTRACT));
		}
	}

	@Test
	public void zipSlipRefused() throws Exception {
		File parent = tmp.newFolder("parent");
		File dir = new File(parent, "work");
		dir.mkdir();
		// The zip helper takes name and content pairs. The second entry's name climbs out of work
		// into parent, so parent is checked for evil.txt afterwards.
		ArchiveJobsTest.zip(new File(dir, "slip.zip"), "ok.txt", "fine", "../evil.txt", "bad");
		DialogsTestSupport s = new DialogsTestSupport(dir);
		s.select("slip.zip");
		assertTrue(s.clickMenu(LOCAL_EXTRACT));
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		Dialog error = waitForDialogWith(android.R.id.message);
		// The error names the refused entry, yet ok.txt is still extracted, as the last line
		// checks.
		assertTrue(message(error), message(error).contains("../evil.txt"));
		assertFalse(new File(parent, "evil.txt").exists());
		assertEquals("fine", read(new File(dir, "ok.txt")));
	}

	@Test
	public void testOnlyWritesNothing() throws Exception {
		File dir = tmp.newFolder("work");
		// Builds a real gzipped tar holding d/in.txt. The entry size is set before writing because
		// the tar header records the length.
		TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(new File(dir, "good.tgz"))));
		byte[] data = "inside".getBytes("UTF-8");
		TarArchiveEntry entry = new TarArchiveEntry("d/in.txt");
		entry.setSize(data.length);
		tar.putArchiveEntry(entry);
		tar.write(data);
		tar.closeArchiveEntry();
		tar.close();
		// The name ends in .gz but the content is plain text, so a test run on it must report an
		// error.
		write(new File(dir, "bad.gz"), "not gzip data");
		// This is the expected listing. Test mode must leave it unchanged, so no d folder may
		// appear and no source may be deleted.
		List<String> before = Arrays.asList("bad.gz", "good.tgz");
		DialogsTestSupport s = new DialogsTestSupport(dir);

		s.select("good.tgz");
		assertTrue(s.clickMenu(LOCAL_EXTRACT));
		Dialog dialog = latestDialog();
		CheckBox delete = (CheckBox) dialog.findViewById(R.id.delete_source_files_check_box);
		// Delete is ticked first so that switching to test mode can be seen to disable it.
		delete.setChecked(true);
		dialog.findViewById(R.id.test_radio_button).performClick();
		idle();
		assertFalse(delete.isEnabled());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		Dialog report = waitForDialogWith(android.R.id.message);
		assertEquals("No errors found", message(report));
		assertEquals(before, DialogsTestSupport.names(dir));
		press(report, DialogInterface.BUTTON_POSITIVE);

		s.select("bad.gz");
		assertTrue(s.clickMenu(LOCAL_EXTRACT));
		dialog = latestDialog();
		dialog.findViewById(R.id.test_radio_button).performClick();
		idle();
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		Dialog error = waitForDialogWith(android.R.id.message);
		// The error names the bad file, and the listing stays the same after the failed test.
		assertTrue(message(error), message(error).contains("bad.gz"));
		assertEquals(before, DialogsTestSupport.names(dir));
	}
}
