/*
 * Opens the about screen from the main activity's drawer and checks its text, its link spans and
 * the Up navigation back to the main activity.
 */
package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.SettingsTestSupport.*;
import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** About from the drawer shows version, build date and links; Up returns to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {
	@Test
	public void aboutShowsVersionAndUpReturnsToMain() {
		MainActivity main = launchMain();
		Intent intent = openFromDrawer(main, R.id.drawer_about_item);
		AboutActivity activity = start(intent);
		TextView text = (TextView) activity.findViewById(R.id.about_text_view);
		String shown = text.getText().toString();
		assertTrue(shown, shown.contains("Version 1.0\n"));
		// The expected build line is formatted by the same FileUtils helper from the application's
		// build time, so the check does not depend on a fixed date.
		assertTrue(shown, shown.contains("Built " + FileUtils.formatDateTime(ClientApplication.getInstance().getBuildTime())));
		URLSpan[] links = ((Spanned) text.getText()).getSpans(0, shown.length(), URLSpan.class);
		// Four link spans must be present, and the first must point at the support address
		// resource.
		assertEquals(4, links.length);
		assertEquals(FileUtils.getResString(R.string.support_uri), links[0].getURL());

		// Simulates Up; the activity must finish, and the next activity it starts must be
		// MainActivity.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
