/*
 * Covers two screens reached outside MainActivity's tabs. The shortcut test resolves
 * ACTION_CREATE_SHORTCUT through the package manager, picks a site, checks the returned icon,
 * label and VIEW intent, then starts MainActivity with that intent and expects a prefilled
 * credentials dialog. The file types test opens the list from Advanced settings, then adds, edits,
 * deletes and restores extension-to-content-type mappings. After each step it checks the list, the
 * store and the transfer manager's resolver.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.SitesTestSupport.*;
import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.melvenia.ftpclientpro.ShortcutCreatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The site shortcut through CREATE_SHORTCUT, and file types from Advanced settings. */
@RunWith(RobolectricTestRunner.class)
public class SitesShortcutAndFileTypesTest {
	private static ShortcutCreatorActivity shortcutCreator() {
		Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		// The first activity resolved for the intent must be ShortcutCreatorActivity, which proves
		// the manifest declares it for this action.
		assertEquals(ShortcutCreatorActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(intent, 0).get(0).activityInfo.name);
		return launch(ShortcutCreatorActivity.class, intent);
	}

	@Test
	public void shortcutForASiteConnectsToIt() {
		assertEquals("no sites, no crash", 0, ((ListView) shortcutCreator().findViewById(R.id.list_view)).getCount());

		// a name with a space and a '#', which a plain URI would read as a fragment
		store().insertSite(site("My site #1", "ftp", "u", true));
		ShortcutCreatorActivity creator = shortcutCreator();
		ListView list = (ListView) creator.findViewById(R.id.list_view);
		assertEquals("My site #1", list.getItemAtPosition(0));
		// The result code and intent are read back from the activity's shadow.
		list.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
		Intent result = shadowOf(creator).getResultIntent();
		assertTrue(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);
		// The label is the site name, " - ", then the app name.
		assertEquals("My site #1 - " + creator.getString(R.string.app_name), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Intent.ACTION_VIEW, shortcut.getAction());
		// The site was stored with prompt set to true, so opening it through the shortcut shows
		// the credentials dialog prefilled with "u" and "pw-My site #1".
		new SitesTestSupport(shortcut);
		AlertDialog credentials = dialog();
		assertEquals("u", edit(credentials, R.id.user_edit_text).getText().toString());
		assertEquals("pw-My site #1", edit(credentials, R.id.password_edit_text).getText().toString());
	}

	/**
	 * Finds a row by its entry key, or returns -1 when absent; the deletion check relies on that
	 * -1.
	 */
	private static int row(ListView list, String extension) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((Map.Entry<?, ?>) list.getItemAtPosition(i)).getKey().equals(extension)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A null extension leaves the field untouched, for the reopened editor whose extension field
	 * is disabled or already filled.
	 */
	private static void editType(AlertDialog d, String extension, String contentType) {
		if (extension != null) {
			edit(d, R.id.extension_edit_text).setText(extension);
		}
		edit(d, R.id.content_type_edit_text).setText(contentType);
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void fileTypesListAddEditDeleteAndLoadDefaults() {
		AdvancedSettingsActivity advanced = launch(AdvancedSettingsActivity.class, null);
		PreferenceFragment prefs = (PreferenceFragment) advanced.getFragmentManager().findFragmentById(R.id.fragment);
		prefs.findPreference(advanced.getString(R.string.key_fileTypes)).performClick(prefs.getPreferenceScreen());
		// Robolectric only records the started intent, so the file types screen is launched by
		// hand with it.
		Intent started = shadowOf(advanced).getNextStartedActivity();
		FileTypeActivity types = launch(FileTypeActivity.class, started);
		ListView list = (ListView) types.findViewById(R.id.list_view);
		int defaults = MimeTypes.getDefaultMimeTypes().size();
		assertEquals(defaults, list.getCount());
		MimeTypeResolver resolver = ClientApplication.getInstance().getTransferManager();

		assertTrue(clickMenu(types, R.id.ft_new_item));
		AlertDialog editor = dialog();
		// The bad type raises an error over the editor; after it is dismissed the editor is still
		// open with "zzz" kept, so only the new type is given next.
		editType(editor, "zzz", "not a type");
		assertEquals(types.getString(R.string.invalid_content_type), message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		editType(editor, null, "application/x-zzz");
		assertEquals(defaults + 1, list.getCount());
		// The resolver sees the new mapping at once.
		assertEquals("application/x-zzz", resolver.getContentType("a.zzz"));

		list.performItemClick(null, row(list, "zzz"), 0);
		editor = dialog();
		assertFalse("the extension of a mapping stays", edit(editor, R.id.extension_edit_text).isEnabled());
		editType(editor, null, "text/x-zzz");
		assertEquals("text/x-zzz", store().getFileTypes().get("zzz"));

		// The long-press starts a selection with zzz and the tap adds txt, so Delete removes two
		// rows: defaults + 1 - 2 = defaults - 1.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "zzz"), 0);
		list.performItemClick(null, row(list, "txt"), 0);
		assertTrue(clickMenu(types, R.id.ft_delete_item));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(defaults - 1, list.getCount());
		assertEquals(-1, row(list, "txt"));
		assertFalse(store().getFileTypes().containsKey("zzz"));

		assertTrue(clickMenu(types, R.id.ft_load_defaults));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(defaults, list.getCount());
		// "notes.TXT" resolves to text/plain, so the restored lookup ignores the extension's case.
		assertEquals("text/plain", resolver.getContentType("notes.TXT"));
	}
}
