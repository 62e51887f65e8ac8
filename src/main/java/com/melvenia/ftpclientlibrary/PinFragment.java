/*
 * Asks for a PIN and, when it equals the stored one, opens MainActivity and closes the host
 * activity. Enter, the Done action and the button all go through tryUnlock, which counts failures
 * in the settings manager. From the third consecutive failure onward, each wrong PIN first shows a
 * busy dialog for 15 seconds, then clears the field and shows the error. A correct PIN resets the
 * count to zero.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class PinFragment extends AppFragment {
	private EditText editText;
	private Button button;
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pin_fragment, null);
		editText = (EditText) view.findViewById(R.id.edit_text);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The button is assigned later in onCreateView, but this only runs on edits, so it
				// is set by then; an empty field keeps the button disabled.
				button.setEnabled(!editText.getText().toString().equals(""));
			}
		});
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				boolean handled = false;
				if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
					tryUnlock();
					handled = true;
				}
				return handled;
			}
		});
		button = (Button) view.findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tryUnlock();
			}
		});
		return view;
	}
	private void onWrongPin() {
		editText.setText("");
		showDialog(new AlertDialogWrapper(R.string.incorrect_pin));
	}
	private void startMainActivity() {
		App.instance().getSettingsManager().setPinFailCount(0);
		Intent intent = getActivity().getIntent();
		Uri uri;
		// When the activity was reopened from recent history, the original data URI is dropped so
		// it is not acted on again; the action is still forwarded.
		if((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			uri = null;
		}
		else {
			uri = intent.getData();
		}
		startActivity(new Intent(getActivity(), MainActivity.class)
				.setAction(intent.getAction())
				.setData(uri)
				.putExtra(App.instance().getAuthToken(), true));
		getActivity().finish();
	}
	private void tryUnlock() {
		if(editText.getText().toString().equals(App.instance().getSettingsManager().getPin())) {
			startMainActivity();
		}
		else {
			// The count lives in the settings manager rather than the fragment, so recreating the
			// fragment does not restart it.
			int failCount = App.instance().getSettingsManager().getPinFailCount() + 1;
			App.instance().getSettingsManager().setPinFailCount(failCount);
			// For example, counts 1 and 2 show the error at once, while 3, 4 and so on each wait
			// 15 seconds first.
			if(failCount >= 3) {
				new Task() {
					BusyDialogWrapper busyDialogWrapper;
					@Override
					public void onExecute() {
						try {
							Thread.sleep(15000);
						}
						catch(InterruptedException e) {
							throw new AssertionError();
						}
					}
					@Override
					public void onPostExecute() {
						dismissDialog(busyDialogWrapper);
						// Skipped if the activity began finishing during the wait.
						if(!getActivity().isFinishing()) {
							onWrongPin();
						}
					}
					@Override
					public void onPreExecute() {
						busyDialogWrapper = new BusyDialogWrapper(null);
						showDialog(busyDialogWrapper);
					}
				}.execute(getActivity());
			}
			else {
				onWrongPin();
			}
		}
	}
}
