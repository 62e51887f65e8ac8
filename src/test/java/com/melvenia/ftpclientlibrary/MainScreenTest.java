/*
 * Launches MainActivity and switches among its five tabs using each control the screen offers: the
 * tab bar, the action-bar spinner, a fake swipe on the pager, and setCurrentItem. After each
 * switch the toolbar menu is read again and must hold an item that belongs to the new tab. The
 * last check shows that the previous tab's item is gone. A swipe must also move the spinner to the
 * same position.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Sites tab shows; tab bar, spinner and swipe switch the five tabs, each with its own menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Test
	public void tabsSwitchAndRebuildTheMenu() {
		MainActivity a = launch(new Intent(Intent.ACTION_MAIN));
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		// The tab bar keeps its tab views inside its first child, so the five tabs are counted
		// there.
		ViewGroup tabBar = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tab_bar)).getChildAt(0);
		assertEquals(5, tabBar.getChildCount());
		assertEquals("Sites", ((TextView) tabBar.getChildAt(0)).getText().toString());
		assertEquals(0, pager.getCurrentItem());
		ListView sites = (ListView) pager.getChildAt(0).findViewById(R.id.list_view);
		assertEquals(a.getString(R.string.no_sites), ((TextView) sites.getEmptyView()).getText().toString());
		assertNotNull(MainTestSupport.toolbarMenu(a).findItem(R.id.sites_new_site_item));

		tabBar.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(tabBar.getChildAt(1).isSelected());
		assertNotNull(MainTestSupport.toolbarMenu(a).findItem(R.id.local_new_folder_item));

		Spinner spinner = (Spinner) a.getSupportActionBar().getCustomView();
		spinner.setSelection(2);
		idle();
		assertEquals(2, pager.getCurrentItem());
		assertNotNull(MainTestSupport.toolbarMenu(a).findItem(R.id.remote_reconnect_item));

		pager.beginFakeDrag();  // a swipe to the left
		// Dragging 70% of the page width to the left moves past the halfway point, so endFakeDrag
		// settles on the next page, 3.
		pager.fakeDragBy(-pager.getWidth() * 0.7f);
		pager.endFakeDrag();
		settle(a);
		assertEquals(3, pager.getCurrentItem());
		assertEquals(3, spinner.getSelectedItemPosition());
		assertNotNull(MainTestSupport.toolbarMenu(a).findItem(R.id.queue_start_item));
		// Smooth scrolling still sets the current item at once, so the menu is read straight
		// after.
		pager.setCurrentItem(4, true);
		assertNotNull(MainTestSupport.toolbarMenu(a).findItem(R.id.log_clear_item));
		assertNull(MainTestSupport.toolbarMenu(a).findItem(R.id.queue_start_item));
	}
}
