/*
 * Shows the computed checksums in a list, one row per file with its name and its digest formatted
 * by Crypto.formatFingerprint with spaces, and offers Close and Share buttons. Share builds one
 * line per file, made of the digest without separators, a space and the filename, and sends it as
 * plain text through an ACTION_SEND intent. If no app handles that intent, a toast is shown
 * instead.
 */
package com.melvenia.ftpclientpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvenia.ftpclientlibrary.AppActivity;
import com.melvenia.ftpclientlibrary.ChecksumData;
import com.melvenia.ftpclientlibrary.Crypto;
import com.melvenia.ftpclientlibrary.DialogWrapper;
import com.melvenia.ftpclientlibrary.Utils;

public final class ChecksumDialogWrapper extends DialogWrapper
{
	private final String title;
	private final ChecksumData[] checksums;

	public ChecksumDialogWrapper(ChecksumData[] checksums, String title)
	{
		this.checksums = checksums;
		this.title = title;
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(AppActivity activity, Bundle savedInstanceState)
	{
		View view = getActivity().getLayoutInflater().inflate(R.layout.checksum, null, false);
		final ListView listView = view.findViewById(R.id.list_view);
		listView.setAdapter(new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				// Reports no rows while the wrapper has no activity, because getView inflates rows
				// through getActivity().
				return getActivity() == null ? 0 : checksums.length;
			}
			@Override
			@Nullable
			public Object getItem(int position)
			{
				return null;
			}
			@Override
			public long getItemId(int position)
			{
				return 0;
			}
			@Override
			public View getView(int position, View view, ViewGroup parent)
			{
				ChecksumData checksumData = checksums[position];
				if (view == null)
				{
					// A recycled row is reused as it is and only a missing one is inflated; both
					// are refilled below.
					view = getActivity().getLayoutInflater().inflate(R.layout.checksum_data, null, false);
				}
				((TextView)view.findViewById(R.id.filename)).setText(checksumData.filename);
				((TextView)view.findViewById(R.id.checksum)).setText(Crypto.formatFingerprint(checksumData.checksum, " "));
				return view;
			}
		});

		AlertDialog dialog = new AlertDialog(getActivity())
		{
			@Override
			public void onStart()
			{
				// Installed here because the buttons exist only once the dialog starts; replacing
				// the button's click handling keeps the dialog open after sharing.
				getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String text = "";
						for (ChecksumData checksumData : checksums)
						{
							text += Crypto.formatFingerprint(checksumData.checksum, "") + " " + checksumData.filename + "\n";
						}
						try
						{
							getActivity().startActivity(new Intent(Intent.ACTION_SEND)
							.putExtra(Intent.EXTRA_TEXT, text)
                            .setType("text/plain"));
                    	}
                    	catch (ActivityNotFoundException e)
                    	{
                    		Utils.toast(R.string.activity_not_found, Toast.LENGTH_LONG);
                    	}
					}
				});
			}
		};
		dialog.setTitle(title);
		dialog.setView(view);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getString(R.string.close), Utils.NULL_CLICK_LISTENER);
		// The placeholder listener only makes the button appear; onStart installs the share
		// action.
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, Utils.getString(R.string.share), Utils.NULL_CLICK_LISTENER);
		return dialog;
	}
}
