package com.melvenia.ftpclientlibrary;

import android.support.v7.widget.Toolbar;
import android.view.Menu;

/** The main screen's own toolbar menu (the shared launch, waits and menus are in TestHost). */
final class MainTestSupport {
	static Menu toolbarMenu(MainActivity activity) {
		// Idling first lets a pending menu rebuild run before the menu is read.
		TestHost.idle();
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}
}
