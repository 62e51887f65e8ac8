/*
 * Shows the about screen with an Up button in the action bar and passes itself to the application
 * object to bind; Up returns to MainActivity.
 */
package com.melvenia.ftpclientlibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

public final class AboutActivity extends BaseActivity {

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.about);

		// Set the content view
		setContentView(R.layout.about_activity);

		// Show the Up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ClientApplication.getInstance().bindAbout(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc;
		switch (item.getItemId()) {
			case android.R.id.home: {
				// Go back to MainActivity
				startActivity(new Intent(this, MainActivity.class));
				// Finishing after starting MainActivity drops this screen, so it is not left
				// beneath the new activity.
				finish();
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
