/*
 * Builds a remote tree and a Local folder that partly overlap, then searches the remote tree for a
 * name and opens the folder of the single hit. It then returns to the root and runs Compare, which
 * leaves selected the remote entries that have no identical local match.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search the remote tree (a result opens its folder) and compare with the Local tab's folder. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSearchCompareTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void searchAndCompare() throws Exception {
		File root = tmp.newFolder("root");
		new File(root, "a/b").mkdirs();
		write(new File(root, "a/b/target.txt"), "t");
		write(new File(root, "a/other.txt"), "o");
		write(new File(root, "same.txt"), "same");
		write(new File(root, "diff.txt"), "abc");
		write(new File(root, "only.txt"), "x");
		File localDir = tmp.newFolder("local");
		write(new File(localDir, "same.txt"), "same");
		// Remote diff.txt has 3 bytes and this copy has 5, so the two differ, while same.txt
		// matches byte for byte.
		write(new File(localDir, "diff.txt"), "abcde");
		try (FtpTestSupport s = new FtpTestSupport(root)) {
			s.connect("ftp");
			s.openLocal(localDir);

			assertTrue(s.clickMenu(R.id.remote_search_item));
			Dialog filter = waitForText(s.activity.getString(R.string.search));
			((EditText) filter.findViewById(R.id.patternEditText)).setText("target");
			press(filter, DialogInterface.BUTTON_POSITIVE);
			Dialog results = waitForText("target.txt");
			s.waitIdle();
			ListView list = (ListView) results.findViewById(R.id.listView);
			// Only a/b/target.txt matches "target", so the results list has exactly one row.
			assertEquals(1, list.getCount());
			list.performItemClick(null, 0, 0);
			s.waitIdle();
			assertEquals("/a/b", s.remote.getCurrentPath());

			// Compare runs from the root, so a, same.txt, diff.txt and only.txt are set against
			// the Local folder.
			s.remote.navigateTo("/");
			s.waitIdle();
			assertTrue(s.clickMenu(R.id.remote_compare_item));
			List<String> selected = new ArrayList<>();
			for (FtpEntry entry : s.remote.getAdapter().getSelectedSorted()) {
				selected.add(entry.getName());
			}
			// The folder a and only.txt have no local counterpart and diff.txt differs, so
			// same.txt alone stays unselected.
			assertEquals(Arrays.asList("a", "diff.txt", "only.txt"), selected);
		}
	}
}
