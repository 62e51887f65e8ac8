/*
 * Hosts the settings preference screen and decides, on back or up, whether the changed settings
 * need an app restart. confirmRestartAndRun asks the settings fragment which settings changed and,
 * if a restart is needed, asks the user to confirm. It then broadcasts the changes locally before
 * running the exit action. Broadcasts from the advanced settings screen are received while this
 * activity is alive and re-sent under the general settings action.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

public final class SettingsActivity extends BaseActivity {
	private SettingsFragment settingsFragment;
	private AppFragment appFragment;
	private BroadcastReceiver localBroadcastReceiver;

	/**
	 * Choosing cancel in the restart dialog runs nothing, so the activity stays open.
	 */
	private void confirmRestartAndRun(final Runnable runnable) {
		final Intent intent = settingsFragment.getChangedSettingsIntent();
		if (intent.getExtras().getBoolean(IntentKeys.extraRestartNeeded)) {
			appFragment.showDialog(new MessageDialog(null, getString(R.string.restart_required), null, getString(R.string.restart), getString(R.string.cancel), null, new MessageDialog.ChoiceListener() {
				@Override
				public void onChoose(int which) {
					if (which == Dialog.BUTTON_POSITIVE) {
						if (intent.getExtras().getBoolean(IntentKeys.extraLanguageChanged)) {
							FileUtils.applyCurrentLocale();
						}
						sendChangesAndRun(runnable, intent);
					}
				}
			}));
		} else {
			sendChangesAndRun(runnable, intent);
		}
	}

	private void sendChangesAndRun(Runnable runnable, Intent intent) {
		// The broadcast goes out before the runnable so that listeners get the changes before this
		// activity finishes.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		runnable.run();
	}

	/**
	 * Closes this screen first when the advanced settings need a restart, then forwards the same
	 * extras under actionSettings.
	 */
	private void onSettingsChanged(Intent intent) {
		if (intent.getBooleanExtra(IntentKeys.extraRestartNeeded, false)) {
			finish();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(IntentKeys.actionSettings).putExtras(intent.getExtras()));
	}

	@Override
	public void onBackPressed() {
		confirmRestartAndRun(new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When a password is demanded, setup stops here and no fragments or receiver are set up.
		if (requirePassword()) {
			return;
		}

		setTitle(R.string.settings);

		setContentView(R.layout.settings);
		appFragment = (AppFragment)getSupportFragmentManager().findFragmentById(R.id.app_fragment);
		// The settings fragment is a platform PreferenceFragment, so it is looked up through the
		// platform fragment manager rather than the support one.
		settingsFragment = (SettingsFragment)getFragmentManager().findFragmentById(R.id.fragment);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		localBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onSettingsChanged(intent);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, new IntentFilter(IntentKeys.actionAdvancedSettings));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				confirmRestartAndRun(new Runnable() {
					public void run() {
						// When the activity was not started for a result, up goes to the main
						// screen and carries the password extra.
						if (getCallingActivity() == null) {
							startActivity(putPasswordExtra(new Intent(SettingsActivity.this, MainActivity.class)));
						}
						finish();
					}
				});
				break;
			default:
				return false;
		}
		return true;
	}
}
