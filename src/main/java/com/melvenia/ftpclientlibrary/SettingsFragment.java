/*
 * Builds the preference screen and keeps each list preference's summary in step with the label of
 * its chosen value. It also handles actions that plain preferences cannot store: picking the
 * default local folder, editing the anonymous password, and setting or removing the app password.
 * onCreate snapshots the current theme, language, sorting, display and navigation settings, and
 * getChangedSettingsIntent later reloads the settings and compares them against that snapshot to
 * report what changed. Setting or deleting the password runs in a BackgroundTask that re-encrypts
 * the stored credentials while a busy dialog is shown.
 */
package com.melvenia.ftpclientlibrary;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.text.InputType;
import android.widget.EditText;

import javax.crypto.SecretKey;

public final class SettingsFragment extends PreferenceFragment {
	/**
	 * Fragment of the hosting activity, used to show every dialog opened from this screen.
	 */
	AppFragment appFragment;
	/**
	 * Records whether a password challenge existed when the screen opened; a change in this value
	 * forces a restart.
	 */
	private boolean initialPasswordSet;
	Preference setPasswordPreference;
	Preference deletePasswordPreference;
	/**
	 * Like the other initial fields, this snapshot is taken in onCreate and compared in
	 * getChangedSettingsIntent, and it is not updated while the screen is open.
	 */
	private String initialSortingMode;
	private boolean initialNaturalSorting;
	private boolean initialShowHidden;
	private boolean initialTruncateLongPaths;
	private boolean initialSortFoldersBeforeFiles;
	private boolean initialBackNavigatesUp;
	private RingtonePreference ringtonePreference;
	private boolean initialTabs;
	private String initialTheme;
	private Preference themePreference;
	private Preference languagePreference;
	private Preference transferTypePreference;
	private boolean initialSwipeDownToRefresh;
	private String initialLanguage;

	/**
	 * Maps a stored value to its display label through two parallel resource arrays: the index of
	 * key in the values array selects the entry. For example, values {"a", "b"} with entries {"A",
	 * "B"} and key "b" give index 1 and the label "B". Both arrays must have the same order and
	 * length.
	 */
	private String lookupEntryLabel(int entriesRes, int valuesRes, String key) {
		return FileUtils.getStringArray2(entriesRes)[FileUtils.indexOfFrom(FileUtils.getStringArray2(valuesRes), 0, key)];
	}

	/**
	 * An empty URI means no ringtone is selected, and a URI that no longer resolves to a ringtone
	 * is shown the same way.
	 */
	private void updateRingtoneSummary(String uri) {
		if (uri.equals("")) {
			ringtonePreference.setSummary(FileUtils.getResString(R.string.none));
			return;
		}
		Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(uri));
		if (ringtone != null) {
			ringtonePreference.setSummary(ringtone.getTitle(getActivity()));
		} else {
			ringtonePreference.setSummary(FileUtils.getResString(R.string.none));
		}
	}

	private void updateLanguageSummary(String value) {
		languagePreference.setSummary(lookupEntryLabel(R.array.languageEntries, R.array.languageEntryValues, value));
	}

	private void updateSortingModeSummary(String value) {
		sortingModePreference.setSummary(lookupEntryLabel(R.array.sortingModeEntries, R.array.sortingModeEntryValues, value));
	}

	private void updateThemeSummary(String value) {
		themePreference.setSummary(lookupEntryLabel(R.array.themeEntries, R.array.themeEntryValues, value));
	}

	private void updateTransferTypeSummary(String value) {
		transferTypePreference.setSummary(lookupEntryLabel(R.array.transferTypeEntries, R.array.transferTypeEntryValues, value));
	}

	/**
	 * Preferences are reloaded first so the comparisons see what the preference screen has just
	 * written. A restart is requested when the theme, the language or the presence of a password
	 * changed. Each of the other extras flags one group of settings; for example, a change in
	 * sorting mode, folder-first order or natural sorting requests a browser refresh.
	 */
	public Intent getChangedSettingsIntent() {
		ClientApplication.getInstance().getSettings().loadPreferences();
		boolean languageChanged = !initialLanguage.equals(ClientApplication.getInstance().getSettings().getLanguage());
		return new Intent(IntentKeys.actionSettings)
				.putExtra(IntentKeys.extraRestartNeeded, !initialTheme.equals(ClientApplication.getInstance().getSettings().getTheme()) || languageChanged || ClientApplication.getInstance().getSettings().hasChallenge() != initialPasswordSet)
				.putExtra(IntentKeys.extraBrowsersNeedUpdate, initialShowHidden != ClientApplication.getInstance().getSettings().isDisplaySizesInBytes())
				.putExtra(IntentKeys.extraBrowsersNeedRefresh, !initialSortingMode.equals(ClientApplication.getInstance().getSettings().getSortingMode()) || initialSortFoldersBeforeFiles != ClientApplication.getInstance().getSettings().isSortFoldersBeforeFiles() || initialNaturalSorting != ClientApplication.getInstance().getSettings().isNaturalSorting())
				.putExtra(IntentKeys.extraTruncateLongPaths, initialTruncateLongPaths != ClientApplication.getInstance().getSettings().isTruncateLongPaths())
				.putExtra(IntentKeys.extraUpButtonsNeedUpdate, initialBackNavigatesUp != ClientApplication.getInstance().getSettings().isBackNavigatesUp())
				.putExtra(IntentKeys.extraLanguageChanged, languageChanged)
				.putExtra(IntentKeys.extraNavModeChanged, initialTabs != ClientApplication.getInstance().getSettings().isTabs())
				.putExtra(IntentKeys.extraSwipeDownToRefresh, initialSwipeDownToRefresh != ClientApplication.getInstance().getSettings().isSwipeDownToRefresh());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the snapshot fields across configuration changes, so a
		// rotation does not reset the baseline that changes are measured against.
		setRetainInstance(true);

		// This assumes the host is SettingsActivity, because the cast fails otherwise.
		appFragment = (AppFragment)((SettingsActivity)getActivity()).getSupportFragmentManager().findFragmentById(R.id.app_fragment);

		// The preferences must be added before any of the findPreference calls below.
		addPreferencesFromResource(R.xml.settings);

		initialTheme = ClientApplication.getInstance().getSettings().getTheme();
		initialLanguage = ClientApplication.getInstance().getSettings().getLanguage();

		initialSwipeDownToRefresh = ClientApplication.getInstance().getSettings().isSwipeDownToRefresh();

		initialBackNavigatesUp = ClientApplication.getInstance().getSettings().isBackNavigatesUp();

		ringtonePreference = (RingtonePreference)findPreference(getString(R.string.key_notificationRingtone));
		// Returning true lets the preference store the new value once the summary has been
		// updated.
		ringtonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateRingtoneSummary((String)newValue);
				return true;
			}
		});
		String uri = ClientApplication.getInstance().getSettings().getNotificationRingtone();
		updateRingtoneSummary(uri);

		initialTabs = ClientApplication.getInstance().getSettings().isTabs();

		themePreference = findPreference(getString(R.string.key_theme));
		themePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateThemeSummary((String)newValue);
				return true;
			}
		});
		updateThemeSummary(ClientApplication.getInstance().getSettings().getTheme());

		languagePreference = findPreference(getString(R.string.key_language));
		languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateLanguageSummary((String)newValue);
				return true;
			}
		});
		String languageCode = ClientApplication.getInstance().getSettings().getLanguage();
		updateLanguageSummary(languageCode);

		// The folder is picked with a file chooser and written through the settings object instead
		// of being stored by the preference itself.
		final Preference defaultLocalDirectoryPreference = findPreference(getString(R.string.key_defaultLocalDirectory));
		defaultLocalDirectoryPreference.setSummary(ClientApplication.getInstance().getSettings().getDefaultLocalDirectory());
		defaultLocalDirectoryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				appFragment.showDialog(new FileChooser(FileChooser.Mode.FOLDER, ClientApplication.getInstance().getSettings().getDefaultLocalDirectory(), new FileChooser.PathCallback() {
					@Override public void pick(String path) {
						ClientApplication.getInstance().getSettings().setDefaultLocalDirectory(path);
						defaultLocalDirectoryPreference.setSummary(ClientApplication.getInstance().getSettings().getDefaultLocalDirectory());
					}
				}));
				return true;
			}
		});

		initialSortFoldersBeforeFiles = ClientApplication.getInstance().getSettings().isSortFoldersBeforeFiles();
		initialSortingMode = ClientApplication.getInstance().getSettings().getSortingMode();
		sortingModePreference = findPreference(getString(R.string.key_sortingMode));
		sortingModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateSortingModeSummary((String)newValue);
				return true;
			}
		});
		updateSortingModeSummary(ClientApplication.getInstance().getSettings().getSortingMode());

		initialNaturalSorting = ClientApplication.getInstance().getSettings().isNaturalSorting();

		initialShowHidden = ClientApplication.getInstance().getSettings().isDisplaySizesInBytes();

		initialTruncateLongPaths = ClientApplication.getInstance().getSettings().isTruncateLongPaths();

		transferTypePreference = findPreference(getString(R.string.key_transferType));
		transferTypePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateTransferTypeSummary((String)newValue);
				return true;
			}
		});
		updateTransferTypeSummary(ClientApplication.getInstance().getSettings().getTransferType());

		final EditTextPreference anonymousPasswordPreference = (EditTextPreference)findPreference(getString(R.string.key_anonymousPassword));
		anonymousPasswordPreference.setSummary(ClientApplication.getInstance().getSettings().getAnonymousPassword());
		anonymousPasswordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Each time the dialog opens, the input is refilled from settings and fully
				// selected so that typing replaces it.
				EditText editText = anonymousPasswordPreference.getEditText();
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				editText.setText(ClientApplication.getInstance().getSettings().getAnonymousPassword());
				editText.selectAll();
				return true;
			}
		});
		anonymousPasswordPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The value is stored through the settings object, and the summary is then read
				// back from it.
				ClientApplication.getInstance().getSettings().saveAnonymousPassword((String)newValue);
				anonymousPasswordPreference.setSummary(ClientApplication.getInstance().getSettings().getAnonymousPassword());
				return true;
			}
		});

		// This is captured before the two password toggles below are initialised, so it matches
		// the state they show.
		initialPasswordSet = ClientApplication.getInstance().getSettings().hasChallenge();

		setPasswordPreference = findPreference(getString(R.string.key_setPassword));
		setPasswordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(Preference preference) {
				// Uses two input dialogs: the first accepts any non-empty text, and the second
				// accepts only text equal to the first entry.
				appFragment.showDialog(new InputDialog(FileUtils.getResString(R.string.set_password), null, null, null, getString(R.string.continue_), new InputDialog.InputCallback() {
					// Holds the first entry so that the confirmation dialog can compare against
					// it.
					String firstPassword;
					@Override public boolean isValid(InputDialog dialog) {
						return !dialog.getInputText().equals("");
					}
					@Override public void onInput(InputDialog dialog) {
						dialog.dismiss();
						firstPassword = dialog.getInputText();
						appFragment.showDialog(new InputDialog(FileUtils.getResString(R.string.confirm_password), null, null, null, getString(R.string.save), new InputDialog.InputCallback() {
							@Override public boolean isValid(InputDialog dialog) {
								return dialog.getInputText().equals(firstPassword);
							}
							@Override public void onInput(final InputDialog dialog) {
								dialog.dismiss();
								final String password = dialog.getInputText();
								new BackgroundTask() {
									BusyDialogFragment busyDialog;
									Site[] sites;
									QueueItem[] queueItems;
									boolean created;
									// Sites and queue items are read here, before the background
									// step, and the challenge is created only when both loads
									// returned non-null.
									@Override protected void onPreExecute() {
										busyDialog = new BusyDialogFragment(R.string.one_moment);
										appFragment.showDialog(busyDialog);
										sites = ClientApplication.getInstance().getStore().getSites();
										queueItems = ClientApplication.getInstance().getStore().getQueueItems();
									}
									@Override protected void doInBackground() {
										if (sites != null && queueItems != null) {
											// When the challenge is created, the credentials are
											// re-encrypted from no key to the new secret key.
											if (created = ClientApplication.getInstance().getSettings().createChallenge(password)) {
												SecretKey key = ClientApplication.getInstance().getSettings().getSecretKey();
												ClientApplication.getInstance().getStore().reencryptCredentials(null, key);
											}
										}
									}
									// Hides the busy dialog whether or not the challenge was
									// created.
									@Override protected void onPostExecute() {
										appFragment.dismissDialog(busyDialog);
										// The toggles flip only once the challenge was created.
										if (created) {
											setPasswordPreference.setEnabled(false);
											deletePasswordPreference.setEnabled(true);
										}
									}
								}.execute();
							}
						}, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
					}
				}, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
				return true;
			}
		});
		// Together with the check further down, this leaves exactly one of the two password
		// actions enabled, matching whether a challenge exists.
		if (ClientApplication.getInstance().getSettings().hasChallenge()) {
			setPasswordPreference.setEnabled(false);
		}

		deletePasswordPreference = findPreference(getString(R.string.key_deletePassword));
		deletePasswordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(Preference preference) {
				new BackgroundTask() {
					BusyDialogFragment busyDialog;
					@Override protected void onPreExecute() {
						busyDialog = new BusyDialogFragment();
						appFragment.showDialog(busyDialog);
					}
					@Override protected void doInBackground() {
						// The current key is read before the challenge is cleared and passed as
						// the old key, so the credentials are re-encrypted from it to no key.
						// Re-encryption runs only when clearing succeeded.
						SecretKey key = ClientApplication.getInstance().getSettings().getSecretKey();
						if (ClientApplication.getInstance().getSettings().clearChallenge()) {
							ClientApplication.getInstance().getStore().reencryptCredentials(key, null);
						}
					}
					@Override protected void onPostExecute() {
						appFragment.dismissDialog(busyDialog);
						setPasswordPreference.setEnabled(true);
						deletePasswordPreference.setEnabled(false);
					}
				}.execute();
				return true;
			}
		});
		if (!ClientApplication.getInstance().getSettings().hasChallenge()) {
			deletePasswordPreference.setEnabled(false);
		}

		findPreference(getString(R.string.key_advancedSettings)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(Preference preference) {
				// Opens the advanced settings screen with the password extra added by the host
				// activity, under request code 0.
				startActivityForResult(((BaseActivity)getActivity()).putPasswordExtra(new Intent(getActivity(), AdvancedSettingsActivity.class)), 0);
				return true;
			}
		});
	}
	/**
	 * Sorting mode list preference, assigned in onCreate before its summary is first set.
	 */
	private Preference sortingModePreference;
}
