/*
 * Robolectric tests that drive the Local tab through LocalTestSupport. Each test builds a small
 * tree on disk and launches the activity on it. It then taps rows, icons, menu items and Back, and
 * checks the shown names, the current path or the adapter's selection. Every navigation or reload
 * is followed by s.waitIdle() before asserting, so the listing has settled.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** Local tab: browse, sort order, filter, select. */
@RunWith(RobolectricTestRunner.class)
public class LocalBrowseTest {

	/** Tap opens a folder, back / Up go up, path history opens a folder, refresh shows new files. */
	@Test
	public void openUpHistoryAndRefresh() throws Exception {
		File root = LocalTestSupport.root();
		File sub = new File(root, "sub");
		LocalTestSupport.write(sub, "inner.txt", "x");
		LocalTestSupport.write(root, "a.txt", "x");
		LocalTestSupport s = new LocalTestSupport(root);
		// "sub" comes before "a.txt" because folders sort first by default.
		assertEquals(Arrays.asList("sub", "a.txt"), s.shown());

		s.tap("sub");
		s.waitIdle();
		// Tapping a folder row opens it, and the path button's label follows the current path.
		assertEquals(sub.getPath(), s.local.getCurrentPath());
		assertEquals(Arrays.asList("inner.txt"), s.shown());
		assertEquals(sub.getPath(), ((android.widget.Button) s.local.getView().findViewById(R.id.pathButton)).getText().toString());

		s.activity.onBackPressed(); // "back navigates up" is on by default
		s.waitIdle();
		assertEquals(root.getPath(), s.local.getCurrentPath());
		// Up is not limited to the starting folder: from root it moves on to root's parent, where
		// the test folder itself lives.
		s.local.getParentButton().performClick();
		s.waitIdle();
		assertEquals(root.getParent(), s.local.getCurrentPath());

		// path button -> history dialog; rows are the earlier folders, newest first
		s.local.getView().findViewById(R.id.pathButton).performClick();
		Dialog paths = waitForDialog(null);
		ListView history = (ListView) paths.findViewById(R.id.list_view);
		// History entries 1 and 2 are root and sub. Tapping row 1 opens sub, which is history
		// entry 2, so the dialog's rows begin at history entry 1.
		assertEquals(Arrays.asList(root.getPath(), sub.getPath()), Arrays.asList(
				s.local.getHistory().get(1), s.local.getHistory().get(2)));
		history.performItemClick(null, 1, 1);
		s.waitIdle();
		// Picking a row closes the dialog as well as navigating.
		assertFalse(paths.isShowing());
		assertEquals(sub.getPath(), s.local.getCurrentPath());

		// A file written straight to disk is not shown until Refresh. After the refresh it sorts
		// after inner.txt by name.
		LocalTestSupport.write(sub, "new.txt", "x");
		assertTrue(s.click(R.id.local_refresh_item));
		s.waitIdle();
		assertEquals(Arrays.asList("inner.txt", "new.txt"), s.shown());
	}

	/** Folders first and natural order from the settings; a settings change re-sorts the list. */
	@Test
	public void sortOrderFollowsSettings() throws Exception {
		File root = LocalTestSupport.root();
		for (String name : new String[] { "f10.txt", "f9.txt", "Zoo.txt" }) {
			LocalTestSupport.write(root, name, "x");
		}
		new File(root, "zdir").mkdir();
		LocalTestSupport s = new LocalTestSupport(root);
		// Folders first puts zdir at the top. Natural order compares digit runs as numbers (9 <
		// 10), and "Zoo" still follows "f..." despite its capital letter.
		assertEquals(Arrays.asList("zdir", "f9.txt", "f10.txt", "Zoo.txt"), s.shown());

		// Writing the preferences alone does not touch the open tab. The settings object must
		// reload them, and the broadcast with extraBrowsersNeedRefresh is what prompts the
		// browsers to re-sort.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(s.activity.getString(R.string.key_sortFoldersBeforeFiles), false)
				.putBoolean(s.activity.getString(R.string.key_naturalSorting), false).commit();
		ClientApplication.getInstance().getSettings().loadPreferences();
		LocalBroadcastManager.getInstance(s.activity).sendBroadcast(new Intent(IntentKeys.actionSettings)
				.putExtra(IntentKeys.extraBrowsersNeedRefresh, true));
		s.waitIdle();
		// Without either option, zdir mixes in with the files, and "f10" precedes "f9" because '1'
		// sorts before '9' character by character.
		assertEquals(Arrays.asList("f10.txt", "f9.txt", "zdir", "Zoo.txt"), s.shown());
	}

	/** The filter dialog narrows the list and shows the indicator; Clear brings all back. */
	@Test
	public void filterNarrowsListAndClears() throws Exception {
		File root = LocalTestSupport.root();
		LocalTestSupport.write(root, "a.txt", "x");
		LocalTestSupport.write(root, "b.log", "x");
		// dir.txt is a folder that still matches ".txt". The FILES item type below is what keeps
		// it out of the result.
		new File(root, "dir.txt").mkdir();
		LocalTestSupport s = new LocalTestSupport(root);
		View indicator = s.local.getView().findViewById(R.id.filter_indicator_image_view);
		assertEquals(View.GONE, indicator.getVisibility());

		assertTrue(s.click(R.id.local_filter_item));
		Dialog d = waitForDialog(null);
		((EditText) d.findViewById(R.id.pattern_edit_text)).setText(".txt");
		((Spinner) d.findViewById(R.id.pattern_type_spinner)).setSelection(FilterPatternType.ENDS_WITH.ordinal());
		((Spinner) d.findViewById(R.id.item_type_spinner)).setSelection(FilterItemType.FILES.ordinal());
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		// b.log fails the ENDS_WITH pattern and dir.txt is a folder, so only a.txt remains.
		assertEquals(Arrays.asList("a.txt"), s.shown());
		assertEquals(View.VISIBLE, indicator.getVisibility());

		assertTrue(s.click(R.id.local_filter_item));
		Dialog again = waitForDialog(d);
		// Reopening the dialog shows the active filter's pattern, not an empty field.
		assertEquals(".txt", ((EditText) again.findViewById(R.id.pattern_edit_text)).getText().toString());
		press(again, DialogInterface.BUTTON_NEGATIVE); // Clear
		// Clear restores every entry, folder first, and hides the indicator again.
		assertEquals(Arrays.asList("dir.txt", "a.txt", "b.log"), s.shown());
		assertEquals(View.GONE, indicator.getVisibility());
	}

	/** Long press selects, a long press between selected rows selects the run, icon tap toggles, select all, back clears. */
	@Test
	public void selectRangeIconAllAndBack() throws Exception {
		File root = LocalTestSupport.root();
		for (String name : new String[] { "a", "b", "c", "d", "e" }) {
			LocalTestSupport.write(root, name, "x");
		}
		LocalTestSupport s = new LocalTestSupport(root);
		BrowserAdapter adapter = s.local.getAdapter();
		s.longPress("b");
		assertEquals(1, adapter.getSelectedCount());
		// The delete item only exists in the menu while something is selected.
		assertNotNull(s.menu().findItem(R.id.local_delete_item)); // the selection menu shows
		// An icon tap adds to an existing selection without a long press.
		s.icon("e").performClick();
		assertEquals(Arrays.asList("b", "e"), names(adapter.getSelectedSorted()));
		s.longPress("c"); // fills the unselected run between b and e
		assertEquals(Arrays.asList("b", "c", "d", "e"), names(adapter.getSelectedSorted()));
		// An icon tap on a selected row deselects it, leaving the run c..e.
		s.icon("b").performClick();
		assertEquals(Arrays.asList("c", "d", "e"), names(adapter.getSelectedSorted()));

		s.activity.onBackPressed();
		assertFalse(adapter.hasSelection());
		assertEquals(root.getPath(), s.local.getCurrentPath()); // back cleared, did not go up
		assertTrue(s.click(R.id.local_select_all_item));
		// Select all counts all five files.
		assertEquals(5, adapter.getSelectedCount());
	}

	/**
	 * Turns entries into their names in array order; LocalRemoteTest and LocalRulesTest reuse it.
	 */
	static java.util.List<String> names(FtpEntry[] entries) {
		java.util.List<String> list = new java.util.ArrayList<>();
		for (FtpEntry e : entries) {
			list.add(e.getName());
		}
		return list;
	}
}
