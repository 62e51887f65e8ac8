/*
 * Shows the SD card access screen, which exists only from API 21, and returns to a fresh main
 * screen from the home button.
 */
package com.melvenia.ftpclientlibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

public class SdCardAccessActivity extends BaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Below API 21 this screen throws before super.onCreate runs.
		if (FileUtils.isSdkBelow(21))
			throw new RuntimeException();

		super.onCreate(savedInstanceState);

		setTitle(R.string.sdCardAccess);

		setContentView(R.layout.sd_card_access_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				// Return to a fresh MainActivity instead of navigating up.

				startActivity(new Intent(this, MainActivity.class));

				finish();

				return true;
			}

			default:
			{
				// Other items are left unhandled so other handlers can process them.
				return false;
			}
		}
	}

}
