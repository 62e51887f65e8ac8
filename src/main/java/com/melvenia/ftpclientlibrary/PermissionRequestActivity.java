package com.melvenia.ftpclientlibrary;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

/**
 * Asks for the storage permission, records a refusal so the question is not asked again, then
 * starts the main activity again.
 */
public final class PermissionRequestActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks only on first creation, so a recreated activity does not ask again while the first
		// request is pending.
		if (savedInstanceState == null) {
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result decides. An empty result means the request was interrupted, and
		// that counts as a refusal.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			ClientApplication.getInstance().getSettings().setSkipPermissionsCheck(true);
		}
		// MainActivity is started again whatever the answer.
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
