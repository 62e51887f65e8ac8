/*
 * Screen that hosts the password fragment and keeps the newest launch intent for it.
 */
package com.melvenia.ftpclientlibrary;

import android.content.Intent;
import android.os.Bundle;

public final class PasswordActivity extends BaseActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.password_activity);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// Replacing the intent lets PasswordFragment read the latest action, data and target extra
		// when it forwards them.
		setIntent(intent);
	}

}
