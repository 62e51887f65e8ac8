package com.melvenia.ftpclientlibrary;

import static com.melvenia.ftpclientlibrary.TestHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/** Launches MainActivity on the Sites tab and drives its list, menu, dialogs and the activities it starts. */
final class SitesTestSupport {
	final MainActivity activity;
	final SitesFragment sites;

	SitesTestSupport() {
		this(new Intent(Intent.ACTION_MAIN));
	}

	SitesTestSupport(Intent intent) {
		// Both run before launch, so they apply to the activity about to be created.
		resetSnackbars();
		tipsOff();
		activity = launch(intent);
		sites = fragment(SitesFragment.class);
	}

	static SiteDatabase store() {
		return ClientApplication.getInstance().getStore();
	}

	/** A site whose every field holds its own value (the 28 constructor positions). */
	static Site site(String name, String scheme, String user, boolean prompt) {
		// Host and password derive from the name ("host-A", "pw-A"), so tests can check a copy by
		// name. Only prompt varies by caller.
		return new Site(name, ClientApplication.getInstance().findProtocolByScheme(scheme), "host-" + name, 2121, user, "pw-" + name,
				"acct", prompt, "/local", "/remote", true, Site.SecurityMode.REQUIRE_SECURE, true, false, "Europe/Paris", "UTF-8",
				"notes", true, "/key", "dom", false, true, false, 2, "proxy.host", 1080, "puser", "ppw");
	}

	<T extends Fragment> T fragment(Class<T> type) {
		return TestHost.fragment(activity, type);
	}

	ListView list() {
		return (ListView) sites.getView().findViewById(R.id.list_view);
	}

	int position(String name) {
		ListView list = list();
		for (int i = 0; i < list.getCount(); i++) {
			if (((Site) list.getItemAtPosition(i)).getName().equals(name)) {
				return i;
			}
		}
		// Throws instead of returning -1, so a missing row fails with its name.
		throw new AssertionError("no row " + name);
	}

	void tap(String name) {
		int i = position(name);
		list().performItemClick(null, i, i);
		idle();
	}

	void longPress(String name) {
		int i = position(name);
		ListView list = list();
		// The long press goes straight to the listener with no row view.
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		idle();
	}

	/** Clicks an item of the current tab's options menu; false when the menu does not show it. */
	boolean clickMenu(int itemId) {
		return TestHost.clickMenu(activity, itemId);
	}

	/** The intent of the activity MainActivity started last. */
	Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	static AlertDialog dialog() {
		// Idles first so a dialog posted by the last action is already shown.
		idle();
		return (AlertDialog) shownDialog();
	}

	static EditText edit(AlertDialog d, int id) {
		return (EditText) d.findViewById(id);
	}

	/** True when a view under the activity's window shows this text (e.g. a snackbar). */
	static boolean shows(Activity activity, String text) {
		idle();
		return shows(activity.getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first search for a TextView whose whole text equals the given text.
	 */
	static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
