/*
 * Shows the file-type screen from its layout and passes menu creation, menu picks and the back key
 * to the fragment found there.
 */
package com.melvenia.ftpclientlibrary;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts FileTypeFragment (Advanced settings -> File types) and forwards the options menu, item
 * selection and back to it.
 */
public final class FileTypeActivity extends BaseActivity {
	private FileTypeFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.pref_file_types);
		setContentView(R.layout.file_type_activity);
		// The layout must contain this fragment, since the handlers below call it directly.
		fragment = (FileTypeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		fragment.inflateOptionsMenu(menu, getMenuInflater());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu pick first resumes the held-back tour.
		showPendingTour();
		fragment.handleMenuItem(item.getItemId());
		return true;
	}

	@Override
	public void onBackPressed() {
		if (!fragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
