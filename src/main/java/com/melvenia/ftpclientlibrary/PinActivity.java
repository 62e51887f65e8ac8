/*
 * Shows the PIN layout under a themed toolbar; a new launch replaces the stored intent so the PIN
 * check forwards the latest launch data.
 */
package com.melvenia.ftpclientlibrary;

import android.content.Intent;
import android.os.Bundle;

public final class PinActivity extends ToolbarActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_activity);
		setupToolbar();
	}
	@Override
	public void onNewIntent(Intent intent) {
		setIntent(intent);
	}
}
