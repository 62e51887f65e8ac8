/*
 * Drives the Remote tab against an FTP server rooted in a temporary folder, and checks both the
 * listing and the real files. The first test browses into a folder and back up, returns through
 * the path history, refreshes after a file appears on the server, filters and clears the filter,
 * then sums the selection's size. The second test creates a folder and an empty file, renames,
 * deletes a tree, and cuts a file into another folder. After each action the test waits for the
 * tab to go idle before asserting.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** Browse the Remote tab; new folder, new file, rename, delete, cut/paste on the server. */
@RunWith(RobolectricTestRunner.class)
public class RemoteBrowseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void browseUpHistoryRefreshFilterSelectSize() throws Exception {
		File root = tmp.newFolder("root");
		new File(root, "docs/sub").mkdirs();
		// The tree is docs/d1.txt (5 bytes), docs/sub/s.txt (3 bytes) and a.txt (1 byte).
		write(new File(root, "docs/d1.txt"), "12345");
		write(new File(root, "docs/sub/s.txt"), "123");
		write(new File(root, "a.txt"), "a");
		try (FtpTestSupport s = new FtpTestSupport(root)) {
			s.connect("ftp");
			s.tapItem("docs");
			s.waitIdle();
			assertEquals("/docs", s.remote.getCurrentPath());
			// Folders are listed before files, so sub comes ahead of d1.txt.
			assertEquals(Arrays.asList("sub", "d1.txt"), s.names());

			s.remote.getView().findViewById(R.id.parentFolderButton).performClick();
			s.waitIdle();
			assertEquals("/", s.remote.getCurrentPath());

			// history: the path button lists /docs
			s.remote.getView().findViewById(R.id.pathButton).performClick();
			// The history dialog appears once "/docs" is shown. That entry is at position 0 and is
			// clicked next.
			Dialog history = waitForText("/docs");
			ListView list = (ListView) history.findViewById(R.id.list_view);
			list.performItemClick(null, 0, 0);
			s.waitIdle();
			assertEquals("/docs", s.remote.getCurrentPath());

			// The file is written straight to disk, so the listing shows it only after a refresh.
			write(new File(root, "docs/new.txt"), "n");
			assertTrue(s.clickMenu(R.id.remote_refresh_item));
			s.waitIdle();
			assertTrue(s.names().contains("new.txt"));

			assertTrue(s.clickMenu(R.id.remote_filter_item));
			Dialog filter = waitForText(s.activity.getString(R.string.filter));
			((android.widget.EditText) filter.findViewById(R.id.pattern_edit_text)).setText("d1");
			// The pattern "d1" leaves only d1.txt.
			press(filter, DialogInterface.BUTTON_POSITIVE);
			assertEquals(Arrays.asList("d1.txt"), s.names());
			assertTrue(s.clickMenu(R.id.remote_filter_item));
			// Cancel on the filter dialog clears the filter, bringing back sub, d1.txt and
			// new.txt.
			press(waitForText(s.activity.getString(R.string.filter)), DialogInterface.BUTTON_NEGATIVE);
			assertEquals(3, s.names().size());

			assertTrue(s.clickMenu(R.id.remote_select_all_item));
			assertEquals(3, s.remote.getAdapter().getSelectedCount());
			assertTrue(s.clickMenu(R.id.remote_size_item));
			// 3 files of 5 + 3 + 1 bytes in one folder and below
			waitForText("9 B");
			s.waitIdle();
		}
	}

	@Test
	public void newFolderNewFileRenameDeleteCutPaste() throws Exception {
		File root = tmp.newFolder("root");
		new File(root, "old/deep").mkdirs();
		write(new File(root, "old/deep/x.txt"), "x");
		write(new File(root, "a.txt"), "alpha");
		try (FtpTestSupport s = new FtpTestSupport(root)) {
			s.connect("ftp");

			assertTrue(s.clickMenu(R.id.remote_new_folder_item));
			// input fills the dialog's text field and confirms it.
			input(waitForText(s.activity.getString(R.string.new_folder)), "made");
			s.waitIdle();
			assertTrue(new File(root, "made").isDirectory());
			assertTrue(s.names().contains("made"));

			assertTrue(s.clickMenu(R.id.remote_new_file_item));
			input(waitForText(s.activity.getString(R.string.new_file)), "empty.txt");
			s.waitIdle();
			// A new file is created with zero bytes on the server.
			assertEquals(0, new File(root, "empty.txt").length());
			assertTrue(s.names().contains("empty.txt"));

			s.select("a.txt");
			assertTrue(s.clickMenu(R.id.remote_rename_item));
			input(waitForText(s.activity.getString(R.string.rename)), "b.txt");
			s.waitIdle();
			assertTrue(new File(root, "b.txt").exists());
			assertFalse(new File(root, "a.txt").exists());

			// old holds old/deep/x.txt, so this delete removes a nonempty tree.
			s.select("old");
			assertTrue(s.clickMenu(R.id.remote_delete_item));
			press(waitForText(s.activity.getString(R.string.delete)), DialogInterface.BUTTON_POSITIVE);
			s.waitIdle();
			// If the assertion fails, the log text is shown as its message.
			assertFalse(s.log(), new File(root, "old").exists());

			s.select("b.txt");
			assertTrue(s.clickMenu(R.id.remote_cut_item));
			s.activity.onBackPressed(); // clears the selection
			s.tapItem("made");
			s.waitIdle();
			// The paste goes into the current folder, made, and moves the file there because it
			// was cut.
			assertTrue(s.clickMenu(R.id.remote_paste_item));
			s.waitIdle();
			assertEquals("alpha", read(new File(root, "made/b.txt")));
			assertFalse(new File(root, "b.txt").exists());
			// The listing now shows made, which holds only the moved b.txt.
			assertEquals(Arrays.asList("b.txt"), s.names());
		}
	}
}
