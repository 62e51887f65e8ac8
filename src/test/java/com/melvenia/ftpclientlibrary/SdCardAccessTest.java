/*
 * Walks SD card access from the drawer through SdCardAccessActivity, where Apply stays disabled
 * until a folder is granted. A picked tree the program cannot map brings an error dialog and then
 * the folder chooser, and confirming the chooser enables Apply as Enable. Applying stores the tree
 * URI and finishes the screen, and a new instance then offers Disable, which clears the stored
 * paths. A pick without the persistable flag leaves Apply disabled, and Help opens a view intent.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.SettingsTestSupport.*;
import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * SD card access from the drawer: the folder-tree picker, a bad pick falling back to
 * the folder chooser, enabling the grant, disabling it again, a grant that cannot be kept, and Help.
 */
@RunWith(RobolectricTestRunner.class)
public class SdCardAccessTest {
	@Test
	public void sdCardAccessIsGrantedAndWithdrawn() {
		// Marks the app's first external files directory as removable storage before MainActivity
		// starts.
		ShadowEnvironment.setExternalStorageRemovable(RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0], true);
		MainActivity main = launchMain();
		Intent intent = openFromDrawer(main, R.id.drawer_set_up_sd_card_item);
		assertEquals(SdCardAccessActivity.class.getName(), intent.getComponent().getClassName());
		SdCardAccessActivity activity = start(intent);
		Button apply = (Button) activity.findViewById(R.id.applyButton);
		assertFalse(apply.isEnabled());

		activity.findViewById(R.id.selectSdCardButton).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
		// The result carries the persistable flag along with read and write, unlike the later
		// repick.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		idle();

		// The tree cannot be matched to a storage root here: the program offers the folder chooser.
		Dialog bad = waitForDialog(null);
		press(bad, DialogInterface.BUTTON_POSITIVE);
		Dialog chooser = waitForDialog(bad);
		press(chooser, DialogInterface.BUTTON_POSITIVE);
		assertTrue(apply.isEnabled());
		assertEquals(FileUtils.getResString(R.string.enable), apply.getText().toString());
		apply.performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertNotNull(settings().getSdCardPaths());
		// The second value of the stored pair is the tree URI string.
		assertEquals(tree.toString(), settings().getSdCardPaths().second);

		// A fresh instance is started because the first one is finishing.
		SdCardAccessActivity again = start(openFromDrawer(main, R.id.drawer_set_up_sd_card_item));
		Button disable = (Button) again.findViewById(R.id.applyButton);
		assertEquals(FileUtils.getResString(R.string.disable), disable.getText().toString());
		disable.performClick();
		idle();
		assertNull(settings().getSdCardPaths());
		assertEquals(FileUtils.getResString(R.string.enable), disable.getText().toString());

		// a grant that cannot be kept: the folder from the chooser does not enable Apply
		again.findViewById(R.id.selectSdCardButton).performClick();
		Intent repick = shadowOf(again).getNextStartedActivityForResult().intent;
		// Same tree as before, but without FLAG_GRANT_PERSISTABLE_URI_PERMISSION.
		shadowOf(again).receiveResult(repick, Activity.RESULT_OK, new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		idle();
		Dialog notKept = waitForDialog(null);
		press(notKept, DialogInterface.BUTTON_POSITIVE);
		press(waitForDialog(notKept), DialogInterface.BUTTON_POSITIVE);
		// The same button, labelled Enable since the disable step, stays disabled.
		assertFalse(disable.isEnabled());

		again.findViewById(R.id.help).performClick();
		Intent help = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		// The help link points at the sdcard anchor of its page.
		assertTrue(help.getDataString().endsWith("#sdcard"));
	}
}
