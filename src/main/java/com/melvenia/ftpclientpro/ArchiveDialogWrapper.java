/*
 * Builds the archive dialog, which has a filename field, a format spinner, a compression level
 * spinner and an Archive button that hands the current filename, format and level to the listener.
 * Picking a format rewrites the filename's extension. Every text change re-checks the name with
 * Utils.isValidFilename to enable or disable the button. The button exists only once the dialog
 * starts, so its click handler and first state check are wired up in onStart.
 */
package com.melvenia.ftpclientpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.melvenia.ftpclientlibrary.AppActivity;
import com.melvenia.ftpclientlibrary.DialogWrapper;
import com.melvenia.ftpclientlibrary.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ArchiveDialogWrapper extends DialogWrapper
{
	private Button archiveButton;
	private EditText filenameEditText;
	private Spinner formatSpinner, levelSpinner;

	/**
	 * Base name without extension; on first creation the dialog appends ".zip" to match Zip at
	 * spinner position 0.
	 */
	private final String defaultFilename;
	/**
	 * When true, Gzip is added to the format list as a third choice.
	 */
	private final boolean singleFile;
	private final OnResultListener listener;

	public interface OnResultListener
	{
		/**
		 * The dialog is not dismissed when this is called; it passes itself so the receiver can
		 * act on it.
		 */
		void onApply(ArchiveDialogWrapper archiveDialogWrapper, String destination, Compression.Format format, Compression.Level level);
	}

	public ArchiveDialogWrapper(String defaultFilename, boolean singleFile, OnResultListener listener)
	{
		this.defaultFilename = defaultFilename;
		this.singleFile = singleFile;
		this.listener = listener;
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(AppActivity activity, Bundle savedInstanceState)
	{
		View layout = activity.getLayoutInflater().inflate(R.layout.archive, null);

		// filename
		filenameEditText = layout.findViewById(R.id.folder_edit_text);
		if (savedInstanceState == null)
		{
			// when the device is rotated savedInstanceState will not be null
			setFilename(defaultFilename + ".zip");
			filenameEditText.setSelection(filenameEditText.length());
		}
		filenameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		filenameEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable arg0) { }
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) { }
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
				updateArchiveButtonState();
			}
		});

		// format
		formatSpinner = layout.findViewById(R.id.format_spinner);
		List<String> list = new ArrayList<String>();
		list.add("Zip");
		list.add("Tar + Gzip");
		// Label order must match the ordinal order of Compression.Format, because getFormat
		// indexes values() by spinner position.
		if (singleFile) list.add("Gzip");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.support_simple_spinner_dropdown_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		formatSpinner.setAdapter(adapter);
		formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// Also runs when the spinner reports its initial selection; setFilename then finds
				// the name unchanged and leaves the field alone.
				updateFilename();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
		});

		// level
		levelSpinner = layout.findViewById(R.id.level_spinner);
		list = Arrays.asList(Utils.getStringArray(R.array.compression_levels));
		adapter = new ArrayAdapter<String>(activity, R.layout.support_simple_spinner_dropdown_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		levelSpinner.setAdapter(adapter);
		// Starts on the third level entry; getLevel maps the position to the Compression.Level
		// constant with the same ordinal.
		levelSpinner.setSelection(2);

		AlertDialog dialog = new AlertDialog(activity)
		{
			@Override
			public void onStart()
			{
				// initialize buttons
				archiveButton = getButton(AlertDialog.BUTTON_POSITIVE);
				archiveButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						listener.onApply(ArchiveDialogWrapper.this, getFilename(), getFormat(), getLevel());
					}
				});
				// Catches up on text that was set before the button existed, such as a filename
				// restored after rotation.
				updateArchiveButtonState();
			}
		};
		dialog.setTitle(R.string.archive);
		dialog.setView(layout);
		// The placeholder listener only makes the button appear; onStart replaces the button's
		// click handling, so pressing Archive does not close the dialog.
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getString(R.string.archive), Utils.NULL_CLICK_LISTENER);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, Utils.getString(R.string.cancel), Utils.NULL_CLICK_LISTENER);
		return dialog;
	}

	// methods

	private String getFilename()
	{
		return filenameEditText.getText().toString();
	}

	private Compression.Format getFormat()
	{
		return Compression.Format.values()[formatSpinner.getSelectedItemPosition()];
    }

	private Compression.Level getLevel()
	{
		return Compression.Level.values()[levelSpinner.getSelectedItemPosition()];
    }

	private void setFilename(String filename)
	{
		// Skipping an unchanged value avoids a needless text-change callback and a reset of the
		// cursor position.
		if (!filename.equals(filenameEditText.getText().toString()))
		{
			filenameEditText.setText(filename);
		}
	}

	private void updateFilename()
	{
		String filename = getFilename();
		int offset;
		String ext;
		// The longer ".tar.gz" and ".tar.Z" are tested before ".gz" and ".Z" so that the whole
		// double extension is stripped: "data.tar.gz" switched to Zip becomes "data.zip", not
		// "data.tar.zip". A name with none of these extensions keeps its full text and gets the
		// new extension appended, so "data" becomes "data.zip".
		if (filename.endsWith(".zip"))
		{
			offset = filename.lastIndexOf(".zip");
		}
		else if (filename.endsWith(".tar.gz"))
		{
			offset = filename.lastIndexOf(".tar.gz");
		}
		else if (filename.endsWith(".tar.Z"))
		{
			offset = filename.lastIndexOf(".tar.Z");
		}
		else if (filename.endsWith(".gz"))
		{
			offset = filename.lastIndexOf(".gz");
		}
		else if (filename.endsWith(".Z"))
		{
			offset = filename.lastIndexOf(".Z");
		}
		else
		{
			offset = filename.length();
		}
		switch (getFormat())
		{
		case GZIP:
			ext = ".gz";
			break;
		case TAR_GZIP:
			ext = ".tar.gz";
			break;
		case ZIP:
			ext = ".zip";
			break;
		default:
			// Reached only if Compression.Format has a constant other than these three.
			throw new AssertionError();
		}
		setFilename(filename.substring(0, offset) + ext);
    }

	private void updateArchiveButtonState()
	{
		// archiveButton stays null until onStart, so text changes before then are ignored here.
		if (archiveButton != null)
		{
			archiveButton.setEnabled(Utils.isValidFilename(getFilename()));
		}
	}
}
