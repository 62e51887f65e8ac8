/*
 * Launches MainActivity under Robolectric, drains the main looper, then prints one string that
 * pictures the screen. It lists the tab titles with the selected one in brackets, then the rows of
 * whichever ProgressFragment the activity reports as current. Each row is flattened to text by the
 * recursive texts helper.
 */
package com.melvenia.ftpclientlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the program in its host: MainActivity with the manifest's Application; prints the tabs and the shown tab's list. */
@RunWith(RobolectricTestRunner.class)
public class ShowMainScreen {
	@Test
	public void show() {
		// Granted before setupActivity, so the activity already finds both storage permissions
		// granted while it is created.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Runs work posted during setup, so the lists are filled before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder screen = new StringBuilder("Tabs:");
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(0);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			String title = ((TextView) tabs.getChildAt(i)).getText().toString();
			// Example: tabs Sites and Local with Sites selected give "Tabs: [Sites] Local".
			screen.append(' ').append(tabs.getChildAt(i).isSelected() ? "[" + title + "]" : title);
		}
		for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ProgressFragment && activity.isCurrentFragment((ProgressFragment) fragment)) {
				ListView list = (ListView) fragment.getView().findViewById(R.id.list_view);
				for (int i = 0; i < list.getCount(); i++)
					screen.append("\n  ").append(texts(list.getAdapter().getView(i, null, list)));
				// The empty view's text is printed only when the list has no rows.
				if (list.getCount() == 0 && list.getEmptyView() != null)
					screen.append("\n  (").append(texts(list.getEmptyView())).append(')');
			}
		}
		System.out.println(screen);
	}

	/**
	 * A TextView yields its text; a ViewGroup joins its children's texts depth first with two
	 * spaces between them; any other view yields "".
	 */
	private static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder texts = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			texts.append(texts.length() > 0 ? "  " : "").append(texts(((ViewGroup) view).getChildAt(i)));
		return texts.toString().trim();
	}
}
