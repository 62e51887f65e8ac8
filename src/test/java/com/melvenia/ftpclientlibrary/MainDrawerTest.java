/*
 * Clicks each drawer entry by position and checks the intent MainActivity starts. Positions 0 to 2
 * open activity components, position 3 sends a VIEW intent to the help page with a version query,
 * and position 4 opens a chooser around a mailto intent with a fixed subject. The first external
 * files directory is marked removable before launch, and the test asserts that entry 1 is then
 * enabled. At the end Robolectric is told to check activities, so the chooser cannot resolve;
 * nothing is recorded and the screen shows a not-found snackbar.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The drawer's items open Settings, SD card, About, the help URI and the feedback mail chooser. */
@RunWith(RobolectricTestRunner.class)
public class MainDrawerTest {
	private MainActivity a;

	/**
	 * Opens the drawer without animation, checks that the entry is enabled, clicks it and lets the
	 * screen settle. It then checks that the click closed the drawer and returns the intent just
	 * started, or null if none was.
	 */
	private Intent pick(int position) {
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		drawer.openDrawer(Gravity.LEFT, false);
		ListView list = (ListView) a.findViewById(R.id.drawer_fragment).findViewById(R.id.list_view);
		assertTrue(list.getAdapter().isEnabled(position));
		list.performItemClick(null, position, 0);
		settle(a);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void drawerItemsOpenTheirTargets() {
		ShadowEnvironment.setExternalStorageRemovable(RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0], true);
		a = launch(new Intent(Intent.ACTION_MAIN));
		assertEquals(SettingsActivity.class.getName(), pick(0).getComponent().getClassName());
		assertEquals(SdCardAccessActivity.class.getName(), pick(1).getComponent().getClassName());
		assertEquals(AboutActivity.class.getName(), pick(2).getComponent().getClassName());
		Intent help = pick(3);
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertTrue(help.getDataString().startsWith("https://help.ftpclient.example/?version=1"));
		Intent chooser = pick(4);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("FTP Client Pro feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// With activity checking on, starting an intent that no activity handles fails, so pick(4)
		// records no intent.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(pick(4));
		TextView snackbar = (TextView) a.findViewById(R.id.snackbar_text);
		assertEquals(a.getString(R.string.activity_not_found), snackbar.getText().toString());
	}
}
