/*
 * Asks for the app password, verifies it off the UI thread and, on success, opens the activity
 * named in the host intent's extra, forwarding its action and data with a security token. The
 * entry is read on the UI thread before the background check, and the result is handled back on
 * it. A wrong password clears the field and shows a snackbar.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public final class PasswordFragment extends AppFragment
{

	private EditText passwordField;

	private Button submitButton;

	private void showIncorrectPassword()
	{
		// Clearing the text also triggers the watcher, which disables the submit button until
		// something is typed again.
		passwordField.setText("");

		runOnActivity(new ActivityCallback()
		{
			@Override
			public void onActivity(BaseActivity activity)
			{
				activity.showSnackbarRes(R.string.incorrect_password, Snackbar.LENGTH_SHORT);
			}
		}, false);
	}

	private void proceedToTarget()
	{
		BaseActivity activity = getBaseActivity();

		if (activity != null)
		{
			Intent intent = activity.getIntent();

			// Drop the data when relaunched from the recent apps list.

			Uri data = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
					? null
					: intent.getData();

			Class<?> targetActivity = (Class<?>) intent.getSerializableExtra(IntentKeys.extraTargetActivity);

			// The target gets a token from the application's random key; the password screen then
			// finishes so back does not return to it.
			Intent targetIntent = new Intent(activity, targetActivity).setAction(intent.getAction()).setData(data).putExtra(IntentKeys.extraSecurityToken, ClientApplication.getInstance().getRandomKey());

			activity.startActivity(targetIntent);

			activity.finish();
		}
	}

	private void checkPassword()
	{
		new BackgroundTask()
		{

			String password;

			BusyDialogFragment progressDialog;

			boolean passwordValid;

			@Override
			public void doInBackground()
			{
				// passwordValid starts false and is set only when verifyChallenge accepts the text
				// read in onPreExecute.
				if (ClientApplication.getInstance().getSettings().verifyChallenge(password))
					passwordValid = true;
			}

			@Override
			public void onPostExecute()
			{
				dismissDialog(progressDialog);

				if (passwordValid)
					proceedToTarget();
				else
					showIncorrectPassword();
			}

			@Override
			public void onPreExecute()
			{
				// The field is read here, on the UI thread, before doInBackground runs.
				password = passwordField.getText().toString();

				progressDialog = new BusyDialogFragment(R.string.checking_password);

				showDialog(progressDialog);
			}
		}.execute();
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.password_fragment, null);

		passwordField = (EditText) view.findViewById(R.id.edit_text);

		passwordField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Submission is allowed only with a non-empty entry.
				submitButton.setEnabled(!passwordField.getText().toString().equals(""));
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		submitButton = (Button) view.findViewById(R.id.button);

		submitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				checkPassword();
			}
		});

		return view;
	}

}
