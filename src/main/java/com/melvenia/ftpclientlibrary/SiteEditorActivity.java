/*
 * Hosts the site editor fragment and makes sure unsaved edits are dealt with before the user
 * leaves by back or up. confirmSaveAndRun offers to save the changes and waits for the save to
 * finish. For a duplicate site it asks the fragment to confirm a reconnect before running the exit
 * action.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

@SuppressLint("Registered")
public final class SiteEditorActivity extends BaseActivity {
	private SiteEditorFragment editorFragment;

	/**
	 * The three outcomes differ: save runs the action only from inside the save callback, and
	 * don't-save runs it at once. Any other result, such as dismissing the dialog, leaves the user
	 * in the editor.
	 */
	private void confirmSaveAndRun(final Runnable runnable) {
		if (editorFragment.hasChanges()) {
			editorFragment.showDialog(new MessageDialog(null, getString(R.string.save_changes_prompt), null, getString(R.string.save), getString(R.string.dont_save), null, new MessageDialog.ChoiceListener() {
				public void onChoose(int which) {
					if (which == Dialog.BUTTON_POSITIVE) {
						editorFragment.saveSite(new Runnable() {
							@Override
							public void run() {
								if (editorFragment.isDuplicateSite()) {
									editorFragment.confirmReconnect(runnable);
								} else {
									runnable.run();
								}
							}
						});
					} else if (which == Dialog.BUTTON_NEGATIVE) {
						runnable.run();
					}
				}
			}));
		} else {
			runnable.run();
		}
	}

	@Override
	public void onPostTour() {
		final String saveSiteTip = FileUtils.getResString(R.string.tip_save_site);
		// The tip is shown only while the boolean preference stored under the tip text is false.
		if (!ClientApplication.getInstance().getSettings().getBooleanPreference(saveSiteTip)) {
			showShowcaseDelayed(new ViewProvider() {
				@Override
				public View getView() {
					// The view of the save menu item is looked up when the tip needs it, not at
					// this point.
					return findViewById(R.id.site_editor_save_item);
				}
			}, saveSiteTip, R.string.tip_save_site_text, 500);
		}
	}

	@Override
	public void onBackPressed() {
		confirmSaveAndRun(new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.site_editor_activity);
		editorFragment = (SiteEditorFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.site_editor, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any pending tour is shown before the item is handled, even for items that are not
		// handled here.
		showPendingTour();
		switch (item.getItemId()) {
			case android.R.id.home:
				confirmSaveAndRun(new Runnable() {
					public void run() {
						// When the activity was opened directly rather than for a result, up
						// returns to the main screen.
						if (getCallingActivity() == null) {
							startActivity(new Intent(SiteEditorActivity.this, MainActivity.class));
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
