/*
 * Checks the rules behind the Local tab. FtpEntryComparator is checked under each sort setting,
 * and SearchFilter2 and SearchFilter are checked on hand-built entries. Two dialog flows run
 * through LocalTestSupport: an invalid filter pattern and paste conflicts. The comparator reads
 * its options from the settings object, so each sort case writes the preferences and reloads them
 * first.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Rules the Local tab rests on: sort comparator, filter matcher, paste conflicts. */
@RunWith(RobolectricTestRunner.class)
public class LocalRulesTest {

	/**
	 * Builds an entry from type, name, time and size, with the remaining fields null.
	 */
	private static FtpEntry e(FtpEntry.EntryType type, String name, Long modified, Long size) {
		return new FtpEntry(type, name, modified, size, null, null, null);
	}

	/**
	 * mode is a resource id written as a decimal string, and null means name ascending. The
	 * preference stores that resource's string. The array is cloned so the shared input keeps its
	 * order for the next call.
	 */
	private static List<String> sorted(String mode, boolean foldersFirst, boolean natural, FtpEntry... entries) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(FileUtils.getResString(R.string.key_sortingMode), FileUtils.getResString(mode == null ? R.string.sorting_mode_name_asc : Integer.parseInt(mode)))
				.putBoolean(FileUtils.getResString(R.string.key_sortFoldersBeforeFiles), foldersFirst)
				.putBoolean(FileUtils.getResString(R.string.key_naturalSorting), natural).commit();
		ClientApplication.getInstance().getSettings().loadPreferences();
		FtpEntry[] copy = entries.clone();
		Arrays.sort(copy, new FtpEntryComparator());
		return LocalBrowseTest.names(copy);
	}

	/** Comparator: folders (and folder links) first when set; size / time modes with ties by name; name descending; natural vs collator. */
	@Test
	public void comparatorModes() {
		// x9 and x10 share size 5 but differ in time, y is the smallest and oldest file, and both
		// folders lack size and time.
		FtpEntry[] all = {
				e(FtpEntry.EntryType.FILE, "x10", 2000L, 5L),
				e(FtpEntry.EntryType.DIRECTORY, "b", null, null),
				e(FtpEntry.EntryType.FILE, "y", 1000L, 1L),
				e(FtpEntry.EntryType.DIRECTORY_LINK, "a", null, null),
				e(FtpEntry.EntryType.FILE, "x9", 3000L, 5L) };
		// The DIRECTORY_LINK "a" counts as a folder, and natural order puts x9 before x10.
		assertEquals(Arrays.asList("a", "b", "x9", "x10", "y"), sorted(null, true, true, all));
		// a and b still lead, only by name. Without natural order "x10" precedes "x9".
		assertEquals(Arrays.asList("a", "b", "x10", "x9", "y"), sorted(null, false, false, all));
		// By size ascending, y (1) comes before the two size-5 files, and their tie falls back to
		// name order.
		assertEquals(Arrays.asList("a", "b", "y", "x9", "x10"), sorted("" + R.string.sorting_mode_size_asc, true, true, all));
		// missing sizes (folders) sort as smallest, so last when descending without folders first
		assertEquals(Arrays.asList("x9", "x10", "y", "a", "b"), sorted("" + R.string.sorting_mode_size_desc, false, true, all));
		// Newest first: x9 (3000), x10 (2000), y (1000).
		assertEquals(Arrays.asList("a", "b", "x9", "x10", "y"), sorted("" + R.string.sorting_mode_last_modified_desc, true, true, all));
		// Oldest first with folders mixed in: the folders' missing times sort lowest, then 1000,
		// 2000, 3000.
		assertEquals(Arrays.asList("a", "b", "y", "x10", "x9"), sorted("" + R.string.sorting_mode_last_modified_asc, false, true, all));
		// Name descending keeps the folders on top but reverses each group, with natural order
		// giving x10 before x9.
		assertEquals(Arrays.asList("b", "a", "y", "x10", "x9"), sorted("" + R.string.sorting_mode_name_desc, true, true, all));
		// Exactly the reverse of the plain name order checked above.
		assertEquals(Arrays.asList("y", "x9", "x10", "b", "a"), sorted("" + R.string.sorting_mode_name_desc, false, false, all));
	}

	/**
	 * Fills the last constructor flag with false; the disabled case below passes true.
	 */
	private static SearchFilter2 f(String pattern, FilterPatternType mode, FilterItemType type, boolean caseSensitive, boolean negated, boolean acceptOthers) {
		return new SearchFilter2(pattern, mode, type, caseSensitive, negated, acceptOthers, false);
	}

	/** Filter matcher: each pattern mode, case, invert, item type with "keep others", disabled; search filter drops other types. */
	@Test
	public void filterMatcherModes() {
		FtpEntry catalog = e(FtpEntry.EntryType.FILE, "Catalog.txt", null, 1L);
		FtpEntry dir = e(FtpEntry.EntryType.DIRECTORY, "logs", null, null);
		FtpEntry link = e(FtpEntry.EntryType.FILE_LINK, "a12", null, 1L);
		// "Catalog.txt" contains "log", which matches "LOG" when case is ignored.
		assertTrue(f("LOG", FilterPatternType.CONTAINS, FilterItemType.ANY, false, false, false).accept(catalog));
		// The same pattern fails case-sensitively.
		assertFalse(f("LOG", FilterPatternType.CONTAINS, FilterItemType.ANY, true, false, false).accept(catalog));
		assertTrue(f("cat", FilterPatternType.STARTS_WITH, FilterItemType.ANY, false, false, false).accept(catalog));
		assertFalse(f("cat", FilterPatternType.ENDS_WITH, FilterItemType.ANY, false, false, false).accept(catalog));
		// EQUALS is a whole-name glob
		assertTrue(f("*.t?t", FilterPatternType.EQUALS, FilterItemType.ANY, false, false, false).accept(catalog));
		// "*.t" does not cover the trailing "xt", and "catalog" is not the whole name.
		assertFalse(f("*.t", FilterPatternType.EQUALS, FilterItemType.ANY, false, false, false).accept(catalog));
		assertFalse(f("catalog", FilterPatternType.EQUALS, FilterItemType.ANY, false, false, false).accept(catalog));
		// a regular expression is found anywhere unless anchored
		assertTrue(f("a\\d", FilterPatternType.REGULAR_EXPRESSION, FilterItemType.ANY, false, false, false).accept(link));
		// "a12" has a digit, but not at the start.
		assertFalse(f("^\\d", FilterPatternType.REGULAR_EXPRESSION, FilterItemType.ANY, false, false, false).accept(link));
		// invert
		assertFalse(f("log", FilterPatternType.CONTAINS, FilterItemType.ANY, false, true, false).accept(catalog));
		// Invert accepts names that do not match.
		assertTrue(f("xyz", FilterPatternType.CONTAINS, FilterItemType.ANY, false, true, false).accept(catalog));
		// item type: other kinds get "keep others", untouched by invert
		assertTrue(f("log", FilterPatternType.CONTAINS, FilterItemType.FOLDERS, false, false, false).accept(dir));
		// A file under a FOLDERS filter is rejected when "keep others" is off.
		assertFalse(f("log", FilterPatternType.CONTAINS, FilterItemType.FOLDERS, false, false, false).accept(catalog));
		// With "keep others" on, the file is accepted even though invert is also set.
		assertTrue(f("log", FilterPatternType.CONTAINS, FilterItemType.FOLDERS, false, true, true).accept(catalog));
		// A FILE_LINK counts as a link; the plain file does not.
		assertTrue(f("a1", FilterPatternType.STARTS_WITH, FilterItemType.LINKS, false, false, false).accept(link));
		assertFalse(f("a1", FilterPatternType.STARTS_WITH, FilterItemType.LINKS, false, false, false).accept(catalog));
		// With the last flag set, even a pattern that matches nothing accepts the entry.
		assertTrue(new SearchFilter2("zzz", FilterPatternType.CONTAINS, FilterItemType.ANY, false, false, false, true).accept(catalog));
		// the search's filter has no "keep others": other kinds never match
		assertFalse(new SearchFilter("log", FilterPatternType.CONTAINS, FilterItemType.FILES, false).accept(dir));
		// EQUALS with case ignored lets "*.TXT" match "Catalog.txt".
		assertTrue(new SearchFilter("*.TXT", FilterPatternType.EQUALS, FilterItemType.FILES, false).accept(catalog));
	}

	/** Filter dialog: an invalid regular expression shows an error and keeps the dialog open. */
	@Test
	public void invalidRegexKeepsFilterDialogOpen() throws Exception {
		File root = LocalTestSupport.root();
		LocalTestSupport.write(root, "a.txt", "x");
		LocalTestSupport s = new LocalTestSupport(root);
		assertTrue(s.click(R.id.local_filter_item));
		Dialog d = waitForDialog(null);
		((EditText) d.findViewById(R.id.pattern_edit_text)).setText("[");
		((Spinner) d.findViewById(R.id.pattern_type_spinner)).setSelection(FilterPatternType.REGULAR_EXPRESSION.ordinal());
		press(d, DialogInterface.BUTTON_POSITIVE);
		// The error is shown on top of the filter dialog, which stays open, and no filter reaches
		// the adapter.
		Dialog error = waitForDialog(d);
		assertEquals(s.activity.getString(R.string.invalid_regular_expression), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
		assertTrue(d.isShowing());
		assertNull(s.local.getAdapter().getFilter());
	}

	/** Backs out of the selection and the folder, opens dst and pastes there. */
	private static void pasteIntoDst(LocalTestSupport s) {
		// The first Back clears the selection and the second goes up, as Back navigates up by
		// default.
		s.activity.onBackPressed();
		s.activity.onBackPressed();
		s.waitIdle();
		s.tap("dst");
		s.waitIdle();
		assertTrue(s.click(R.id.local_paste_item));
	}

	/** Paste: no cut into itself; "replace if older" for all skips older sources only; Replace; Cancel stops the rest. */
	@Test
	public void pasteConflictRules() throws Exception {
		// Sources: a and c are older (1000000) and b is newer (9000000) than every target
		// (5000000).
		File root = LocalTestSupport.root();
		File src = new File(root, "src");
		File dst = new File(root, "dst");
		long[] times = { 1000000L, 9000000L, 1000000L };
		String[] names = { "a.txt", "b.txt", "c.txt" };
		for (int i = 0; i < 3; i++) {
			LocalTestSupport.write(src, names[i], "new").setLastModified(times[i]);
			LocalTestSupport.write(dst, names[i], "old").setLastModified(5000000L);
		}
		LocalTestSupport s = new LocalTestSupport(root);
		s.longPress("src");
		// The cut folder itself forbids pasting inside it. Cancelling the cut from dst means
		// nothing was moved.
		assertTrue(s.click(R.id.local_cut_item));
		s.activity.onBackPressed();
		s.tap("src");
		s.waitIdle();
		assertFalse(s.menu().findItem(R.id.local_paste_item).isVisible()); // not into the cut folder
		s.activity.onBackPressed();
		s.waitIdle();
		s.tap("dst");
		s.waitIdle();
		assertTrue(s.click(R.id.local_cancel_cut_copy_item));
		s.activity.onBackPressed();
		s.waitIdle();

		s.tap("src");
		s.waitIdle();
		assertTrue(s.click(R.id.local_select_all_item));
		assertTrue(s.click(R.id.local_copy_item));
		pasteIntoDst(s);
		// The conflict dialog is found by its check box, so the progress dialog shown first is
		// passed over.
		Dialog ask = waitForDialogWith(R.id.check_box); // after the paste's progress dialog
		((RadioButton) ask.findViewById(R.id.replace_if_older_radio_button)).setChecked(true);
		((CheckBox) ask.findViewById(R.id.check_box)).setChecked(true);
		press(ask, DialogInterface.BUTTON_POSITIVE);
		s.waitDone();
		// No dialog followed, because the checked box applied "replace if older" to all three
		// conflicts. Only b's target was older than its source, so only b became "new", and it
		// kept the source's time.
		assertSame(ask, org.robolectric.shadows.ShadowDialog.getLatestDialog()); // asked once
		assertEquals(Arrays.asList("old", "new", "old"), Arrays.asList(read(new File(dst, "a.txt")), read(new File(dst, "b.txt")), read(new File(dst, "c.txt"))));
		assertEquals(9000000L, new File(dst, "b.txt").lastModified());

		// the clipboard is used up: copy again, Replace the first, Cancel at the next
		s.activity.onBackPressed();
		s.waitIdle();
		s.tap("src");
		s.waitIdle();
		s.longPress("a.txt");
		s.icon("c.txt").performClick();
		assertTrue(s.click(R.id.local_copy_item));
		// The source is changed after Copy, and the target later reads "newer", so the paste takes
		// the file's contents at paste time.
		LocalTestSupport.write(src, "a.txt", "newer");
		pasteIntoDst(s);
		Dialog first = waitForDialogWith(R.id.replace_radio_button, ask); // after the paste's progress dialog
		((RadioButton) first.findViewById(R.id.replace_radio_button)).setChecked(true);
		press(first, DialogInterface.BUTTON_POSITIVE);
		// The second conflict is c.txt. Pressing Cancel there stops the paste, so dst/c.txt stays
		// "old".
		Dialog second = waitForDialogWith(R.id.file, first);
		assertEquals("c.txt", ((TextView) second.findViewById(R.id.file)).getText().toString());
		press(second, DialogInterface.BUTTON_NEGATIVE);
		s.waitDone(); // a cancel shows no error
		assertEquals(Arrays.asList("newer", "old"), Arrays.asList(read(new File(dst, "a.txt")), read(new File(dst, "c.txt"))));
	}
}
