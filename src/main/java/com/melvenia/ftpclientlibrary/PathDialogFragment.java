/*
 * Shows an editable folder path, prefilled with the first history entry, and lists the remaining
 * history entries below it. The go button and a tap on a history row both call go, which closes
 * the dialog and then passes the chosen path to the listener. The go button is enabled only when
 * the typed path differs from the first entry and FileUtils.isValidPath accepts it.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("InflateParams")
final class PathDialogFragment extends BaseDialogFragment
{
	interface PathListener
	{
		void onPathSelected(String path);
	}
	
	/**
	 * The list must hold at least one entry, since index 0 is read as the current folder; the list
	 * view shows the rest.
	 */
	private final ArrayList<String> history;
	private final PathListener listener;
	
	private EditText folderEditText;
	private ImageButton goButton;
	
	PathDialogFragment(ArrayList<String> history, PathListener listener)
	{
		this.history = history;
		this.listener = listener;
	}
	
	// the first history entry is the current folder
	private String getOriginalFolder()
	{
		return history.get(0);
	}
	
	@Override
	public Dialog onCreateDialog(final BaseActivity activity, Bundle savedInstanceState)
	{
		View layout = activity.getLayoutInflater().inflate(R.layout.path, null, false);
		
		folderEditText = (EditText) layout.findViewById(R.id.edit_text);
		folderEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		folderEditText.setText(getOriginalFolder());
		// Puts the cursor after the prefilled path. The watcher is added afterwards, so this
		// initial text does not trigger a state update.
		folderEditText.setSelection(folderEditText.length());
		folderEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				updateGoButtonState();
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		
		goButton = (ImageButton) layout.findViewById(R.id.button);
		goButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				go(folderEditText.getText().toString());
			}
		});
		
		FileUtils.setLongClickMenu(goButton, R.string.go);
		
		ListView historyListView = (ListView) layout.findViewById(R.id.list_view);
		historyListView.setAdapter(new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				// Index 0 is left out, so a history of three paths shows two rows.
				return history.size() - 1;
			}
			
			@Override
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
				if (view == null)
				{
					view = activity.getLayoutInflater().inflate(R.layout.path_item, null, false);
				}
				
				TextView textView = (TextView) view.findViewById(R.id.text_view);
				// The truncation setting is read each time a row is drawn, so long paths are
				// single-line only while that setting is on.
				textView.setSingleLine(ClientApplication.getInstance().getSettings().isTruncateLongPaths());
				// Rows are shifted by one: row 0 shows history entry 1.
				textView.setText(history.get(position + 1));
				
				return view;
			}
		});
		historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Uses the same offset as getView, so the path passed on is the tapped row's path.
				go(history.get(position + 1));
			}
		});
		
		FileUtils.setEmptyText(activity, historyListView, R.string.no_history);
		
		AlertDialog dialog = new AlertDialog(activity)
		{
			@Override
			public void onStart()
			{
				super.onStart();
				// Sets the initial state. Because the prefilled text equals the first entry, go
				// starts disabled.
				updateGoButtonState();
			}
		};
		
		dialog.setTitle(R.string.path);
		dialog.setView(layout);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, FileUtils.getResString(R.string.cancel), IntentKeys.noopClickListener);
		
		return dialog;
	}
	
	private void go(String path)
	{
		// Dismisses before notifying, so the listener runs with the dialog already closed.
		dismiss();
		listener.onPathSelected(path);
	}
	
	private void updateGoButtonState()
	{
		String folder = folderEditText.getText().toString();
		
		goButton.setEnabled(!folder.equals(getOriginalFolder()) && FileUtils.isValidPath(folder));
	}
}
