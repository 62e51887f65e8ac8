/*
 * Backs the advanced settings screen: it loads the preference XML, fills each summary from the
 * stored settings and wires listeners that write settings, empty the file cache, delete
 * fingerprints, show heap usage or restore defaults. Dialogs go through the AppFragment found in
 * the host activity. State gathered here, whether defaults were loaded and the directory-caching
 * flags seen at creation, is turned into a broadcast intent by buildResultIntent, which the host
 * activity calls when the user leaves.
 */
package com.melvenia.ftpclientlibrary;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.widget.EditText;

import javax.crypto.SecretKey;

public final class AdvancedSettingsFragment extends PreferenceFragment {

	/**
	 * May be null when the host holds no fragment with that id; confirmDeleteFingerprints and
	 * emptyFileCache test it before showing dialogs.
	 */
	private AppFragment appFragment;
	/**
	 * List preferences kept so each summary can be refreshed when a new value is chosen.
	 */
	private Preference defaultFileActionPref;
	private Preference fileExistsActionPref;
	private Preference retryDelayPref;
	private Preference streamBufferPref;
	private Preference ioTimeoutPref;
	private Preference ioBufferSizePref;
	/**
	 * Action preferences whose enabled state is recomputed after each cache or fingerprint
	 * operation.
	 */
	private Preference emptyCachePref;
	private Preference deleteFingerprintsPref;
	/**
	 * Snapshot of isCacheLocalDirectories from onCreate, compared with the reloaded setting in
	 * buildResultIntent.
	 */
	private boolean showHidden;
	/**
	 * Snapshot of isCacheRemoteDirectories from onCreate, used the same way.
	 */
	private boolean showSystemFiles;
	/**
	 * Set once defaults are loaded and reported as extraRestartNeeded.
	 */
	private boolean resetRequested;

	/**
	 * Entries and values are parallel arrays: the index of lookup among the values picks the label
	 * at that index, so a value at index 2 yields entries[2].
	 */
	private String lookupEntry(int entriesId, int valuesId, String lookup) {
		final String[] values = FileUtils.getStringArray2(valuesId);
		final int i = FileUtils.indexOfFrom(values, 0, lookup);
		return FileUtils.getStringArray2(entriesId)[i];
	}

	/**
	 * Enabled only while at least one fingerprint is stored, so the action greys out after
	 * everything is deleted.
	 */
	private void updateDeleteFingerprintsEnabled() {
		deleteFingerprintsPref.setEnabled(
				ClientApplication.getInstance().getStore().countFingerprints() > 0);
	}

	private void updateEmptyCacheEnabled() {
		emptyCachePref.setEnabled(!ClientApplication.isCacheEmpty());
	}

	/**
	 * Without a dialog host the request is dropped; deletion happens only on the positive choice,
	 * after which the enabled state is recomputed.
	 */
	private void confirmDeleteFingerprints() {
		if (appFragment != null) {
			MessageDialog messageDialog = new MessageDialog(null,
					getString(R.string.delete_fingerprints_prompt),
					null,
					getString(R.string.delete),
					getString(R.string.cancel),
					null,
					new MessageDialog.ChoiceListener() {
						@Override
						public void onChoose(int result) {
							// -1 is the positive button
							if (result == -1) {
								ClientApplication.getInstance().getStore().deleteAllFingerprints();
								updateDeleteFingerprintsEnabled();
							}
						}
					});
			appFragment.showDialog(messageDialog);
		}
	}

	private void confirmLoadDefaults() {
		appFragment.showDialog(
				new MessageDialog(getString(R.string.confirm),
						getString(R.string.confirm_load_default_settings),
						null,
						getString(R.string.load),
						getString(R.string.cancel),
						null,
						new MessageDialog.ChoiceListener() {

							@Override
							public void onChoose(int which) {
								// -1 is the positive button
								if (which == -1) {
									resetRequested = true;

									// Update credential encryption
									if (ClientApplication.getInstance().getSettings().hasChallenge()) {
										// Get the existing key in order to decrypt the credentials
										SecretKey oldKey = ClientApplication.getInstance().getSettings().getSecretKey();

										// Re-encryption needs a verified challenge; oldKey was
										// read before reset() below, so credentials are decrypted
										// with the key they were stored under, and null is passed
										// as the new key.
										if (ClientApplication.getInstance().getSettings().isChallengeVerified()) {
											ClientApplication.getInstance().getStore().reencryptCredentials(
													oldKey, null);
										}
									}

									// Must follow the re-encryption above so the key and challenge
									// state are read as they were before the reset.
									ClientApplication.getInstance().getSettings().reset();

									// Update the locale
									FileUtils.applyCurrentLocale();

									// Leaves through the host's back handling, which broadcasts
									// buildResultIntent with extraRestartNeeded now true and
									// finishes.
									getActivity().onBackPressed();
								}
							}
						}));
	}

	/**
	 * The cache is cleared even when appFragment is null; only the busy dialog shown in
	 * onPreExecute and dismissed in onPostExecute is skipped.
	 */
	private void emptyFileCache() {
		new BackgroundTask() {
			BusyDialogFragment busyDialog;

			@Override
			protected void onPreExecute() {
				busyDialog = new BusyDialogFragment();
				if (appFragment != null) {
					appFragment.showDialog(busyDialog);
				}
			}

			@Override
			protected void doInBackground() {
				ClientApplication.clearCache();
			}

			@Override
			protected void onPostExecute() {
				if (appFragment != null) {
					appFragment.dismissDialog(busyDialog);
				}

				// Recomputed after clearing so the action disables once isCacheEmpty reports true.
				updateEmptyCacheEnabled();
			}
		}.execute();
	}

	/**
	 * Each summary helper maps a stored value string back to its display label through lookupEntry
	 * with the matching entries and values pair.
	 */
	private void updateRetryDelaySummary(String retryDelay) {
		retryDelayPref.setSummary(lookupEntry(R.array.retryDelayEntries,
				R.array.retryDelayEntryValues, retryDelay));
	}

	private void updateDefaultFileActionSummary(String action) {
		defaultFileActionPref.setSummary(lookupEntry(R.array.defaultFileActionEntries,
				R.array.defaultFileActionEntryValues, action));
	}

	private void updateFileExistsActionSummary(String action) {
		fileExistsActionPref.setSummary(lookupEntry(R.array.fileExistsActionEntries,
				R.array.fileExistsActionEntryValues, action));
	}

	private void updateStreamBufferSummary(String streamBuffer) {
		streamBufferPref.setSummary(lookupEntry(R.array.streamBufferEntries,
				R.array.streamBufferEntryValues, streamBuffer));
	}

	private void updateIoTimeoutSummary(String ioTimeout) {
		ioTimeoutPref.setSummary(lookupEntry(R.array.ioTimeoutEntries,
				R.array.ioTimeoutEntryValues, ioTimeout));
	}

	private void updateIoBufferSizeSummary(String ioBufferSize) {
		ioBufferSizePref.setSummary(lookupEntry(R.array.ioBufferSizeEntries,
				R.array.ioBufferSizeEntryValues, ioBufferSize));
	}

	/**
	 * Runtime figures in bytes, passed through formatSize: totalMemory is the heap now reserved,
	 * freeMemory the unused part of it and maxMemory the limit it may grow to.
	 */
	private void showHeapUsage() {
		appFragment.showDialog(new MessageDialog(R.string.heap_usage,
				FileUtils.getString2(R.string.heap_usage_s_s_s,
						FileUtils.formatSize(Runtime.getRuntime().totalMemory()),
						FileUtils.formatSize(Runtime.getRuntime().freeMemory()),
						FileUtils.formatSize(Runtime.getRuntime().maxMemory()))));
	}

	/**
	 * loadPreferences runs first so the getters below see the values this screen just wrote.
	 */
	public Intent buildResultIntent() {
		ClientApplication.getInstance().getSettings().loadPreferences();
		Intent intent = new Intent(IntentKeys.actionAdvancedSettings);
		intent.putExtra(IntentKeys.extraRestartNeeded, resetRequested);
		// True only when local caching was on at onCreate and is off now: on then off gives true;
		// on then on, or off then anything, gives false.
		intent.putExtra(IntentKeys.extraClearLocalCache,
				showHidden && !ClientApplication.getInstance().getSettings().isCacheLocalDirectories());
		// Same rule for remote directory caching, using the showSystemFiles snapshot.
		intent.putExtra(IntentKeys.extraClearRemoteCache,
				showSystemFiles && !ClientApplication.getInstance().getSettings().isCacheRemoteDirectories());
		return intent;
	}

	@Override
	public void onCreate(Bundle brundle) {
		super.onCreate(brundle);

		// Retain the fragment across configuration changes
		setRetainInstance(true);

		// The cast requires an AdvancedSettingsActivity host; findFragmentById may return null,
		// leaving appFragment null.
		appFragment = (AppFragment) ((AdvancedSettingsActivity) getActivity())
				.getSupportFragmentManager().findFragmentById(R.id.app_fragment);

		// Load settings from an XML resource
		addPreferencesFromResource(R.xml.advanced_settings);

		// With setRetainInstance(true), onCreate is not rerun on configuration changes, so these
		// snapshots keep the values seen when the screen first opened.
		showHidden = ClientApplication.getInstance().getSettings().isCacheLocalDirectories();
		showSystemFiles = ClientApplication.getInstance().getSettings().isCacheRemoteDirectories();

		// Setup manage file types dialog
		findPreference(getString(R.string.key_fileTypes)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(getActivity(), FileTypeActivity.class));
						return true;
					}
				});

		// Setup default dotfile type setting
		final EditTextPreference dotFileTypePref =
				(EditTextPreference) findPreference(getString(R.string.key_defaultDotFileType));
		dotFileTypePref.setSummary(ClientApplication.getInstance().getSettings().getDefaultDotFileType());
		dotFileTypePref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Each click resets the editor to the stored type, fully selected so
						// typing replaces it, with keyboard suggestions off.
						EditText edit = dotFileTypePref.getEditText();
						edit.setInputType(InputType.TYPE_CLASS_TEXT |
								InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						edit.setText(ClientApplication.getInstance().getSettings().getDefaultDotFileType());
						edit.selectAll();
						return true;
					}
				});
		dotFileTypePref.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// Writes through the settings object, then shows what its getter returns;
						// returning true lets the preference keep the value too.
						ClientApplication.getInstance().getSettings().setDefaultDotFileType((String) newValue);
						dotFileTypePref.setSummary(
								ClientApplication.getInstance().getSettings().getDefaultDotFileType());
						return true;
					}
				});

		// Setup default file type setting
		final EditTextPreference defaultFileTypePref =
				(EditTextPreference) findPreference(getString(R.string.key_defaultFileType));
		defaultFileTypePref.setSummary(ClientApplication.getInstance().getSettings().getDefaultFileType());
		defaultFileTypePref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						EditText edit = defaultFileTypePref.getEditText();
						edit.setInputType(InputType.TYPE_CLASS_TEXT |
								InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						edit.setText(ClientApplication.getInstance().getSettings().getDefaultFileType());
						edit.selectAll();
						return true;
					}
				});
		defaultFileTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ClientApplication.getInstance().getSettings().setDefaultFileType((String) newValue);
				defaultFileTypePref.setSummary(
						ClientApplication.getInstance().getSettings().getDefaultFileType());
				return true;
			}
		});

		// Setup the default file action list preference
		defaultFileActionPref = findPreference(getString(R.string.key_defaultFileAction));
		defaultFileActionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The summary shows newValue before the preference persists it; returning true
				// accepts the choice.
				updateDefaultFileActionSummary((String) newValue);
				return true;
			}
		});
		// Initial summary from the stored action, which lookupEntry looks for among the entry
		// values.
		updateDefaultFileActionSummary(ClientApplication.getInstance().getSettings().getDefaultFileAction());

		// Setup the default file action list preference when a file already exists
		fileExistsActionPref = findPreference(getString(R.string.key_fileExistsAction));
		fileExistsActionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateFileExistsActionSummary((String) newValue);
				return true;
			}
		});
		updateFileExistsActionSummary(ClientApplication.getInstance().getSettings().getFileExistsAction());

		// Setup the retry delay list preference
		retryDelayPref = findPreference(getString(R.string.key_retryDelay));
		retryDelayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateRetryDelaySummary((String) newValue);
				return true;
			}
		});
		// getRetryDelayText supplies the string form that lookupEntry compares against the entry
		// values.
		updateRetryDelaySummary(ClientApplication.getInstance().getSettings().getRetryDelayText());

		// Setup the stream buffer list preference
		streamBufferPref = findPreference(getString(R.string.key_streamBuffer));
		streamBufferPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateStreamBufferSummary((String) newValue);
				return true;
			}
		});
		updateStreamBufferSummary(ClientApplication.getInstance().getSettings().getStreamBuffer());

		// Setup the I/O timeout list preference
		ioTimeoutPref = findPreference(getString(R.string.key_ioTimeout));
		ioTimeoutPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateIoTimeoutSummary((String) newValue);
				return true;
			}
		});
		updateIoTimeoutSummary(ClientApplication.getInstance().getSettings().getIoTimeoutText());

		// Setup the I/O buffer size list preference
		ioBufferSizePref = findPreference(getString(R.string.key_ioBufferSize));
		ioBufferSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateIoBufferSizeSummary((String) newValue);
				return true;
			}
		});
		updateIoBufferSizeSummary(ClientApplication.getInstance().getSettings().getIoBufferSizeText());

		// Setup the empty file cache preference
		emptyCachePref = findPreference(getString(R.string.key_emptyFileCache));
		emptyCachePref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						emptyFileCache();
						return true;
					}
				});
		updateEmptyCacheEnabled();

		// Setup the delete fingerprints preference
		deleteFingerprintsPref = findPreference(getString(R.string.key_deleteFingerprints));
		deleteFingerprintsPref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						confirmDeleteFingerprints();
						return true;
					}
				});
		updateDeleteFingerprintsEnabled();

		// Setup the heap usage preference
		findPreference(getString(R.string.key_heapUsage)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showHeapUsage();
						return true;
					}
				});

		// Setup the load default settings preference
		findPreference(getString(R.string.key_loadDefaultSettings)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Nothing changes until the user confirms in the dialog.
						confirmLoadDefaults();
						return true;
					}
				});
	}
}
