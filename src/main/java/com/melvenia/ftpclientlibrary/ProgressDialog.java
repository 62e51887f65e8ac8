/*
 * Shows a progress dialog with optional primary and secondary text and a bar that stays
 * indeterminate until a fraction is given. update stores new values and, when an activity is
 * attached, posts updateViews to the UI thread, so it can be called from a worker thread. Cancel,
 * from the button or the dialog's cancel path, marks the dialog canceled, disables the button and
 * notifies CancelListener without dismissing the dialog.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressDialog extends BaseDialogFragment
{
	public interface CancelListener
	{
		void onCancel();
	}
	
	private final String title;
	private final CancelListener listener;
	
	private TextView primaryTextView;
	private TextView secondaryTextView;
	private ProgressBar progressBar;
	private Button cancelButton;
	
	private String primaryMessage;
	private String secondaryMessage;
	/**
	 * A fraction from 0 to 1, or null for an indeterminate bar.
	 */
	private Float progress;
	
	private boolean canceled;
	
	public ProgressDialog(String title, String primaryMessage, String secondaryMessage, Float progress, CancelListener listener)
	{
		this.title = title;
		this.primaryMessage = primaryMessage;
		this.secondaryMessage = secondaryMessage;
		this.progress = progress;
		this.listener = listener;
	}
	
	private void updateViews()
	{
		// Views are only shown here, never hidden; the GONE state for absent messages is set once
		// in onCreateDialog.
		if (primaryMessage != null)
		{
			primaryTextView.setVisibility(View.VISIBLE);
			primaryTextView.setText(primaryMessage);
		}
		
		if (secondaryMessage != null)
		{
			secondaryTextView.setVisibility(View.VISIBLE);
			secondaryTextView.setText(secondaryMessage);
		}
		
		if (progress != null)
		{
			progressBar.setIndeterminate(false);
			// Scales the fraction to the 0 to 10000 range set in onCreateDialog and clamps it:
			// 0.25 gives 2500, 1.3 gives 10000 and -0.2 gives 0.
			progressBar.setProgress(Math.max(0, Math.min(10000, (int) (10000.0F * progress))));
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(BaseActivity activity, Bundle savedInstanceState)
	{
		View dialogView = activity.getLayoutInflater().inflate(R.layout.progress, null);
		
		primaryTextView = dialogView.findViewById(R.id.primary_text_view);
		progressBar = dialogView.findViewById(R.id.progress_bar);
		progressBar.setMax(10000);
		secondaryTextView = dialogView.findViewById(R.id.secondary_text_view);
		
		if (primaryMessage == null)
		{
			primaryTextView.setVisibility(View.GONE);
		}
		
		if (progress == null)
		{
			progressBar.setIndeterminate(true);
		}
		
		if (secondaryMessage == null)
		{
			secondaryTextView.setVisibility(View.GONE);
		}
		
		updateViews();
		
		AlertDialog dialog = new AlertDialog(activity)
		{
			@Override
			public void cancel()
			{
				canceled = true;
				cancelButton.setEnabled(false);
				cancelButton.setText(R.string.canceling);
				listener.onCancel();
			}
			
			@Override
			public void onStart()
			{
				// Replacing the button's own click listener stops AlertDialog from dismissing on
				// click; the click goes to cancel() instead.
				cancelButton = ((AlertDialog) ProgressDialog.this.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
				cancelButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						cancel();
					}
				});
				
				// Restores the canceling state when the dialog starts again after a cancel.
				if (canceled)
				{
					cancelButton.setEnabled(false);
					cancelButton.setText(R.string.canceling);
				}
			}
		};
		dialog.setTitle(title);
		dialog.setView(dialogView);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, FileUtils.getResString(R.string.cancel), IntentKeys.noopClickListener);
		return dialog;
	}
	
	public void update(String primaryMessage, String secondaryMessage, Float progress)
	{
		this.primaryMessage = primaryMessage;
		this.secondaryMessage = secondaryMessage;
		this.progress = progress;
		// Without an attached activity the new values are only stored; onCreateDialog shows them
		// when the dialog is built.
		final Activity activity = getBaseActivity();
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					updateViews();
				}
			});
		}
	}
}
