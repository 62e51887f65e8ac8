package com.melvenia.ftpclientlibrary;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

public final class AdvancedSettingsActivity extends BaseActivity {

	private AdvancedSettingsFragment fragment;

	/**
	 * buildResultIntent also saves the settings, so listeners get the saved state before thenRun
	 * finishes the activity.
	 */
	private void sendBroadcastThen(final Runnable thenRun) {
		Intent intent = fragment.buildResultIntent();
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		thenRun.run();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		// Other framework fragments (the support library's lifecycle ReportFragment) are skipped.
		if (fragment instanceof AdvancedSettingsFragment)
			this.fragment = (AdvancedSettingsFragment) fragment;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onBackPressed() {
		sendBroadcastThen(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onCreate(Bundle brundle) {
		super.onCreate(brundle);

		// The screen is set up only when requirePassword() returns false.
		if (!requirePassword()) {
			setTitle(R.string.advanced_settings);

			// Set the content view
			setContentView(R.layout.advanced_settings);

			// Show the Up button
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc;
		switch (item.getItemId()) {
			case android.R.id.home: {
				sendBroadcastThen(new Runnable() {
					@Override
					public void run() {
						// SettingsActivity is opened only when this activity was not started for a
						// result.
						if (getCallingActivity() == null) {
							startActivity(putPasswordExtra(
									new Intent(AdvancedSettingsActivity.this, SettingsActivity.class)));
						}

						// This will finish the activity.  If this activity had been
						// started for result then it will send a cancelled result.
						finish();
					}
				});
				rc = true;
				break;
			}
			default: {
				rc = false;
				break;
			}
		}
		return rc;
	}
}
