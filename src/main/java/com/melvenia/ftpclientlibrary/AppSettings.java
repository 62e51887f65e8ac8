/*
 * Loads the app's preferences from SharedPreferences into fields, checks and repairs stored
 * values, and exposes them through getters. The constructor moves one legacy key to its newer form
 * and then calls loadPreferences, which rereads every setting and is called again after reset and
 * by the public API. Setters for validated values write first and then rerun the matching loader,
 * so the field always holds the repaired value. The class also keeps a password challenge (salt,
 * round count and a SHA-256 digest of the derived key) and a persisted SD card path and URI pair.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.SecretKey;

public final class AppSettings {

	private final SharedPreferences prefs;

	private boolean confirmBeforeExiting;
	private boolean cacheLocalDirectories;
	private boolean cacheRemoteDirectories;
	private boolean displaySizesInBytes;
	private boolean logCrashes;
	private boolean logToFile;
	private boolean naturalSorting;
	private boolean backNavigatesUp;
	private boolean showTips;
	private boolean logDebugMessages;
	private boolean logDirectoryListings;
	private boolean sortFoldersBeforeFiles;
	private boolean acceptValidAndTrustedCertificates;
	private boolean requireWifi;
	private boolean skipPermissionsCheck;
	private boolean showAverageSpeed;
	private boolean tabs;
	private boolean truncateLongPaths;
	private boolean swipeDownToRefresh;
	private boolean aggressiveCaching;
	private boolean checkNetworkState;

	private String language;
	private String sortingMode;
	private String transferType;
	private String streamBuffer;
	private String retryDelay;
	private String defaultFileAction;
	private String fileExistsAction;
	private String ioTimeout;
	private String ioBufferSize;
	private String notificationRingtone;

	private String defaultFileType;
	private String defaultDotFileType;
	private String anonymousPassword;
	private String defaultLocalDirectory;

	private String sdCardPath;
	private String sdCardUri;

	/**
	 * When a password is set, challenge and salt are 32 bytes each and rounds is at least 1000;
	 * when none is set, all three are null.
	 */
	private byte[] challenge;
	private byte[] salt;
	private Integer rounds;
	/**
	 * Stays null until createChallenge or a successful verifyChallenge sets it; clearChallenge and
	 * reset drop it again.
	 */
	private SecretKey secretKey; // derived from the password

	private String theme;

	AppSettings(SharedPreferences prefs) {
		this.prefs = prefs;

		// Turns the legacy boolean into the "replace" choice of fileExistsAction and removes the
		// old key, so this runs at most once per stored flag.
		if (prefs.getBoolean("always_replace_existing_files", false)) {
			String key = FileUtils.getResString(R.string.key_fileExistsAction);
			prefs.edit().putString(key, IntentKeys.fileExistsReplace).remove("always_replace_existing_files").apply();
		}

		loadPreferences();
	}

	private void clearSdCardPaths() {
		sdCardPath = null;
		sdCardUri = null;
	}

	/**
	 * An empty or missing stored value falls back to the built-in default, but that default is not
	 * written back to prefs.
	 */
	private void loadAnonymousPassword() {
		anonymousPassword = prefs.getString(FileUtils.getResString(R.string.key_anonymousPassword), "");
		if ("".equals(anonymousPassword)) {
			anonymousPassword = "anonymous@";
		}
	}

	private void loadDefaultFileType() {
		defaultFileType = prefs.getString(
				FileUtils.getResString(R.string.key_defaultFileType),
				IntentKeys.defaultFileType);

		// An invalid stored MIME type is replaced by the default and also saved, so the bad value
		// does not come back on the next load.
		if (!FileUtils.isMimeType(defaultFileType)) {
			defaultFileType = IntentKeys.defaultFileType;
			saveDefaultFileType(IntentKeys.defaultFileType);
		}
	}

	/**
	 * Returns the stored string only if it matches one of the allowed entry values. A stored value
	 * that is not in the list is overwritten with the default and the default is returned. A
	 * missing key just returns the default and writes nothing.
	 */
	private String loadEntryPreference(int key, int entryValuesResource, int defaultResource) {
		String keyString = FileUtils.getResString(key);
		String entryValues[] = FileUtils.getStringArray2(entryValuesResource);
		String defaultValue = FileUtils.getResString(defaultResource);

		String entryValue = prefs.getString(keyString, null);
		if (entryValue != null) {
			for (String value : entryValues) {
				if (value.equals(entryValue)) {
					return entryValue;
				}
			}
			prefs.edit().putString(keyString, defaultValue).apply();
		}
		return defaultValue;
	}

	private void loadDefaultLocalDirectory() {
		defaultLocalDirectory = prefs.getString(
				FileUtils.getResString(R.string.key_defaultLocalDirectory),
				"");

		// An empty path is replaced by the download directory and persisted.
		if ("".equals(defaultLocalDirectory)) {
			defaultLocalDirectory = FileUtils.getDownloadDirectory();
			saveDefaultLocalDirectory(defaultLocalDirectory);
		}

		// Runs on every load so the directory exists before use; the boolean result of mkdirs is
		// ignored.
		new File(defaultLocalDirectory).mkdirs();
	}

	private void loadDefaultDotFileType() {
		String defaultValue = FileUtils.getResString(R.string.default_default_dot_file_type);

		defaultDotFileType = prefs.getString(
				FileUtils.getResString(R.string.key_defaultDotFileType),
				defaultValue);

		if (!FileUtils.isMimeType(defaultDotFileType)) {
			defaultDotFileType = defaultValue;
			saveDefaultDotFileType(defaultValue);
		}
	}

	private void loadNotificationRingtone() {
		String key = FileUtils.getResString(R.string.key_notificationRingtone);
		String defaultRingtone = FileUtils.getResString(R.string.default_ringtone);
		notificationRingtone = prefs.getString(key, defaultRingtone);

		// The placeholder default is swapped for the system default notification URI and stored,
		// so later loads find a concrete URI and skip this branch.
		if (defaultRingtone.equals(notificationRingtone)) {
			Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notificationRingtone = defaultRingtoneUri.toString();
			prefs.edit().putString(key, notificationRingtone).apply();
		}
	}

	/**
	 * An empty stored challenge means no password is set. Otherwise each stored piece must be
	 * valid, or this throws and aborts loadPreferences: rounds below 1000 (including a missing
	 * key, which reads as 0), a challenge that is not 32 bytes, or a salt that is missing or not
	 * 32 bytes.
	 */
	private void loadChallenge() {
		String challengeHex = prefs.getString(FileUtils.getResString(R.string.key_challenge), "");
		if (challengeHex.equals("")) {
			rounds = null;
			challenge = null;
			salt = null;
			return;
		}

		rounds = prefs.getInt(FileUtils.getResString(R.string.key_rounds), 0);
		if (rounds < 1000) {
			throw new RuntimeException();
		}
		try {
			challenge = CryptoUtil.fromHex(challengeHex);
		}
		catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
		if (challenge.length != 32) {
			throw new RuntimeException();
		}

		String saltString = prefs.getString(FileUtils.getResString(R.string.key_salt), "");
		if (saltString.equals("")) {
			throw new RuntimeException();
		}
		try {
			salt = CryptoUtil.fromHex(saltString);
		}
		catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}

		if (salt.length != 32) {
			throw new RuntimeException();
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void loadSdCardPermission() {
		// Below Lollipop the SD card fields are left unchanged.
		if (FileUtils.isSdkBelow(Build.VERSION_CODES.LOLLIPOP)) {
			return;
		}

		sdCardPath = prefs.getString(FileUtils.getResString(R.string.key_sdCardPath), null);
		sdCardUri = prefs.getString(FileUtils.getResString(R.string.key_sdCardUri), null);

		if (sdCardPath == null || sdCardUri == null) {
			clearSdCardPaths();
			return;
		}

		// The stored pair is kept only if some persisted permission covers exactly this URI with
		// both read and write access. Otherwise it is removed from prefs and from the fields.
		boolean revoke = true;
		Uri uri = Uri.parse(sdCardUri);
		List<UriPermission> uriList = ClientApplication.getInstance().getContentResolver().getPersistedUriPermissions();
		for (UriPermission permission : uriList) {
			if (permission == null || !permission.getUri().equals(uri) ||
					!permission.isReadPermission() ||
					!permission.isWritePermission()) {
				continue;
			}
			revoke = false;
			break;
		}

		if (revoke) {
			clearSdCardPermission();
		}
	}

	private void loadTheme() {
		String key = FileUtils.getResString(R.string.key_useLightTheme);

		// Moves the legacy light-theme flag to the theme key and drops the old key. Without the
		// flag, the theme comes from the validated entry list.
		if (prefs.getBoolean(key, false)) {
			theme = IntentKeys.themeLight;
			prefs.edit().
					remove(key).
					putString(FileUtils.getResString(R.string.key_theme), IntentKeys.themeLight).apply();
		}
		else {
			theme = loadEntryPreference(R.string.key_theme, R.array.themeEntryValues, R.string.default_theme);
		}
	}

	private void saveDefaultDotFileType(String value) {
		prefs.edit().putString(FileUtils.getResString(R.string.key_defaultDotFileType), value).apply();
	}

	private void saveDefaultFileType(String value) {
		prefs.edit().putString(FileUtils.getResString(R.string.key_defaultFileType), value).apply();
	}

	private void saveDefaultLocalDirectory(String value) {
		prefs.edit().putString(FileUtils.getResString(R.string.key_defaultLocalDirectory), value).apply();
	}

	public String getIoTimeoutText() {
		return ioTimeout;
	}

	public int getIoTimeout() {
		// Parses the string that loadEntryPreference chose from the allowed entry values.
		return Integer.valueOf(ioTimeout);
	}

	SecretKey getSecretKey() {
		return secretKey;
	}

	boolean isRequireWifi() {
		return requireWifi;
	}

	String getRetryDelayText() {
		return retryDelay;
	}

	int getRetryDelay() {
		return Integer.valueOf(retryDelay);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public Pair<String, String> getSdCardPaths() {
		// Returns null unless both the path and the URI survived loadSdCardPermission.
		if (sdCardPath == null || sdCardUri == null) {
			return null;
		}
		return new Pair<>(sdCardPath, sdCardUri);
	}

	boolean isShowAverageSpeed() {
		return showAverageSpeed;
	}

	boolean isShowTips() {
		return showTips;
	}

	boolean isSkipPermissionsCheck() {
		return skipPermissionsCheck;
	}

	boolean isSortFoldersBeforeFiles() {
		return sortFoldersBeforeFiles;
	}

	String getSortingMode() {
		return sortingMode;
	}

	String getStreamBuffer() {
		return streamBuffer;
	}

	boolean isSwipeDownToRefresh() {
		return swipeDownToRefresh;
	}

	public boolean isTabs() {
		return tabs;
	}

	public String getTheme() {
		return theme;
	}

	String getTransferType() {
		return transferType;
	}

	boolean isTruncateLongPaths() {
		return truncateLongPaths;
	}

	boolean hasChallenge() {
		return challenge != null;
	}

	/**
	 * True when no password is set, or after the key has been derived by createChallenge or
	 * verifyChallenge.
	 */
	boolean isChallengeVerified() {
		return !hasChallenge() || secretKey != null;
	}

	public void loadPreferences() {
		confirmBeforeExiting = prefs.getBoolean(FileUtils.getResString(R.string.key_confirmBeforeExiting),
				FileUtils.getBoolean2(R.bool.default_confirmBeforeExiting));

		cacheLocalDirectories = prefs.getBoolean(FileUtils.getResString(R.string.key_cacheLocalDirectories),
				FileUtils.getBoolean2(R.bool.default_cacheLocalDirectories));

		cacheRemoteDirectories = prefs.getBoolean(FileUtils.getResString(R.string.key_cacheRemoteDirectories),
				FileUtils.getBoolean2(R.bool.default_cacheRemoteDirectories));

		displaySizesInBytes = prefs.getBoolean(FileUtils.getResString(R.string.key_displaySizesInBytes),
				FileUtils.getBoolean2(R.bool.default_displaySizesInBytes));

		logCrashes = prefs.getBoolean(FileUtils.getResString(R.string.key_logCrashes),
				FileUtils.getBoolean2(R.bool.default_logCrashes));

		logToFile = prefs.getBoolean(FileUtils.getResString(R.string.key_logToFile),
				FileUtils.getBoolean2(R.bool.default_logToFile));


		naturalSorting = prefs.getBoolean(FileUtils.getResString(R.string.key_naturalSorting),
				FileUtils.getBoolean2(R.bool.default_naturalSorting));

		backNavigatesUp = prefs.getBoolean(FileUtils.getResString(R.string.key_backNavigatesUp),
				FileUtils.getBoolean2(R.bool.default_backNavigatesUp));

		showTips = prefs.getBoolean(FileUtils.getResString(R.string.key_showTips),
				FileUtils.getBoolean2(R.bool.default_showTips));

		logDebugMessages = prefs.getBoolean(FileUtils.getResString(R.string.key_logDebugMessages),
				FileUtils.getBoolean2(R.bool.default_logDebugMessages));

		logDirectoryListings = prefs.getBoolean(FileUtils.getResString(R.string.key_logDirectoryListings),
				FileUtils.getBoolean2(R.bool.default_logDirectoryListings));

		sortFoldersBeforeFiles = prefs.getBoolean(FileUtils.getResString(R.string.key_sortFoldersBeforeFiles),
				FileUtils.getBoolean2(R.bool.default_sortFoldersBeforeFiles));

		acceptValidAndTrustedCertificates = prefs.getBoolean(FileUtils.getResString(R.string.key_acceptValidAndTrustedCertificates),
				FileUtils.getBoolean2(R.bool.default_acceptValidAndTrustedCertificates));

		requireWifi = prefs.getBoolean(FileUtils.getResString(R.string.key_requireWifi),
				FileUtils.getBoolean2(R.bool.default_requireWifi));

		skipPermissionsCheck = prefs.getBoolean(FileUtils.getResString(R.string.key_skipPermissionsCheck),
				FileUtils.getBoolean2(R.bool.default_skipPermissionsCheck));

		showAverageSpeed = prefs.getBoolean(FileUtils.getResString(R.string.key_showAverageSpeed),
				FileUtils.getBoolean2(R.bool.default_showAverageSpeed));

		tabs = prefs.getBoolean(FileUtils.getResString(R.string.key_tabs),
				FileUtils.getBoolean2(R.bool.default_tabs));

		truncateLongPaths = prefs.getBoolean(FileUtils.getResString(R.string.key_truncateLongPaths),
				FileUtils.getBoolean2(R.bool.default_truncateLongPaths));

		swipeDownToRefresh = prefs.getBoolean(FileUtils.getResString(R.string.key_swipeDownToRefresh),
				FileUtils.getBoolean2(R.bool.default_swipeDownToRefresh));

		aggressiveCaching = prefs.getBoolean(FileUtils.getResString(R.string.key_aggressiveCaching),
				FileUtils.getBoolean2(R.bool.default_aggressiveCaching));

		language = loadEntryPreference(R.string.key_language, R.array.languageEntryValues, R.string.default_language);

		sortingMode = loadEntryPreference(R.string.key_sortingMode, R.array.sortingModeEntryValues, R.string.default_sorting_mode);

		transferType = loadEntryPreference(R.string.key_transferType, R.array.transferTypeEntryValues, R.string.default_transfer_type);

		streamBuffer = loadEntryPreference(R.string.key_streamBuffer, R.array.streamBufferEntryValues, R.string.default_stream_buffer);

		retryDelay = loadEntryPreference(R.string.key_retryDelay, R.array.retryDelayEntryValues, R.string.default_retry_delay);

		defaultFileAction = loadEntryPreference(R.string.key_defaultFileAction, R.array.defaultFileActionEntryValues, R.string.default_default_file_action);

		fileExistsAction = loadEntryPreference(R.string.key_fileExistsAction, R.array.fileExistsActionEntryValues, R.string.defaultFileExistsAction);

		ioTimeout = loadEntryPreference(R.string.key_ioTimeout, R.array.ioTimeoutEntryValues, R.string.default_ioTimeout);

		ioBufferSize = loadEntryPreference(R.string.key_ioBufferSize, R.array.ioBufferSizeEntryValues, R.string.default_ioBufferSize);

		checkNetworkState = prefs.getBoolean(FileUtils.getResString(R.string.key_checkNetworkState),
				FileUtils.getBoolean2(R.bool.default_checkNetworkState));

		// Runs before the remaining loaders, so a corrupt challenge throws before the theme, the
		// file types, the directory, the ringtone and the SD card fields are loaded.
		loadChallenge();

		loadTheme();
		loadAnonymousPassword();
		loadDefaultDotFileType();
		loadDefaultFileType();
		loadDefaultLocalDirectory();

		loadNotificationRingtone();

		loadSdCardPermission();

		// Keeps the tracker open or closed to match logToFile on every reload.
		if (isLogToFile()) {
			ClientApplication.getInstance().getTracker().open();
		}
		else {
			ClientApplication.getInstance().getTracker().close();
		}
	}

	/**
	 * Wipes every stored key, including the challenge, so the cached key is dropped before the
	 * reload fills the fields back with defaults.
	 */
	void reset() {
		prefs.edit().clear().apply();
		secretKey = null;
		loadPreferences();
	}

	void clearSdCardPermission() {
		prefs.edit().remove(FileUtils.getResString(R.string.key_sdCardPath)).remove(FileUtils.getResString(R.string.key_sdCardUri)).apply();
		clearSdCardPaths();
	}

	@SuppressLint("CommitPrefEdits")
	void saveSdCardPath(String path, String uri) {
		prefs.edit().
				putString(FileUtils.getResString(R.string.key_sdCardPath), path).
				putString(FileUtils.getResString(R.string.key_sdCardUri), uri).
				commit();
		loadSdCardPermission();
	}

	void setBooleanPreference(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	@SuppressLint("CommitPrefEdits")
	void setSkipPermissionsCheck(boolean value) {
		skipPermissionsCheck = value;
		prefs.edit().putBoolean(FileUtils.getResString(R.string.key_skipPermissionsCheck), value).commit();
	}

	/**
	 * Clears the in-memory challenge state only when the commit reports success, and returns that
	 * result.
	 */
	boolean clearChallenge() {
		if (prefs.edit().
				remove(FileUtils.getResString(R.string.key_challenge)).
				remove(FileUtils.getResString(R.string.key_rounds)).
				remove(FileUtils.getResString(R.string.key_salt)).
				commit()) {
			secretKey = null;
			challenge = null;
			salt = null;
			rounds = null;
			return true;
		}
		return false;
	}

	boolean getBooleanPreference(String key) {
		return prefs.getBoolean(key, false);
	}

	void saveAnonymousPassword(String value) {
		prefs.edit().putString(FileUtils.getResString(R.string.key_anonymousPassword), value).apply();
		loadAnonymousPassword();
	}

	boolean isAcceptValidAndTrustedCertificates() {
		return acceptValidAndTrustedCertificates;
	}

	/**
	 * Writes the value and then reloads it, so an invalid MIME type reverts to the default in both
	 * prefs and the field.
	 */
	void setDefaultFileType(String value) {
		saveDefaultFileType(value);
		loadDefaultFileType();
	}

	boolean isAggressiveCaching() {
		return aggressiveCaching;
	}

	String getAnonymousPassword() {
		return anonymousPassword;
	}

	void setDefaultLocalDirectory(String value) {
		saveDefaultLocalDirectory(value);
		loadDefaultLocalDirectory();
	}

	boolean isBackNavigatesUp() {
		return backNavigatesUp;
	}

	void setDefaultDotFileType(String value) {
		saveDefaultDotFileType(value);
		loadDefaultDotFileType();
	}

	boolean isCacheLocalDirectories() {
		return cacheLocalDirectories;
	}

	/**
	 * Returns false without changing any state if key derivation or the digest fails; otherwise
	 * sets the fields and returns the commit result. As another example, if 10000 rounds take
	 * 20000 ms the formula gives 500, which is then raised to the 1000 floor.
	 */
	boolean createChallenge(String password) {
		byte[] salt = CryptoUtil.randomBytes();

		// time a fixed number of rounds to scale the stored round count to the device speed
		long start = SystemClock.uptimeMillis();
		SecretKey key = CryptoUtil.deriveKey(password, salt, 10000);
		if (key == null) {
			return false;
		}
		long duration = SystemClock.uptimeMillis() - start;
		// Aims at about one second: if 10000 rounds took 250 ms, rounds = 1000/250*10000 = 40000.
		// Never below 1000. A duration of 0 counts as 1 ms.
		int rounds = Math.max(1000, (int) (1000f / Math.max(duration, 1) * 10000));

		key = CryptoUtil.deriveKey(password, salt, rounds);
		if (key == null) {
			return false;
		}

		// Only the SHA-256 digest of the encoded key is stored; verifyChallenge rebuilds the key
		// from the password and compares digests.
		this.challenge = CryptoUtil.digest2(key.getEncoded(), "SHA-256");
		if (this.challenge == null) {
			return false;
		}

		this.rounds = rounds;
		secretKey = key;
		this.salt = salt;

		return prefs.edit().
				putInt(FileUtils.getResString(R.string.key_rounds), this.rounds).
				putString(FileUtils.getResString(R.string.key_challenge), CryptoUtil.toHex(challenge)).
				putString(FileUtils.getResString(R.string.key_salt), CryptoUtil.toHex(salt)).
				commit();
	}

	boolean isCacheRemoteDirectories() {
		return cacheRemoteDirectories;
	}

	/**
	 * Needs a loaded challenge, because it uses the stored salt and rounds. On a match it caches
	 * the derived key for getSecretKey. A wrong password returns false, while a failure to derive
	 * the key or compute the digest throws.
	 */
	boolean verifyChallenge(String password) {
		SecretKey key = CryptoUtil.deriveKey(password, salt, rounds);
		if (key == null) {
			throw new RuntimeException();
		}
		byte[] challenge = CryptoUtil.digest2(key.getEncoded(), "SHA-256");
		if (challenge == null) {
			throw new RuntimeException();
		}
		if (Arrays.equals(challenge, this.challenge)) {
			secretKey = key;
			return true;
		}
		return false;
	}

	public boolean isCheckNetworkState() {
		return checkNetworkState;
	}

	boolean isConfirmBeforeExiting() {
		return confirmBeforeExiting;
	}

	String getDefaultFileAction() {
		return defaultFileAction;
	}

	String getDefaultDotFileType() {
		return defaultDotFileType;
	}

	String getDefaultFileType() {
		return defaultFileType;
	}

	String getDefaultLocalDirectory() {
		return defaultLocalDirectory;
	}

	boolean isDisplaySizesInBytes() {
		return displaySizesInBytes;
	}

	String getFileExistsAction() {
		return fileExistsAction;
	}

	public String getLanguage() {
		return language;
	}

	Locale getLocale() {
		ClientApplication app = ClientApplication.getInstance();
		// The default-language entry means "follow the app locale"; any other entry is used as a
		// language code for a new Locale.
		return language.equals(FileUtils.getResString(R.string.default_language)) ? app.getLocale() : new Locale(language);
	}

	boolean isLogCrashes() {
		return logCrashes;
	}

	public boolean isLogDebugMessages() {
		return logDebugMessages;
	}

	boolean isLogDirectoryListings() {
		return logDirectoryListings;
	}

	boolean isLogToFile() {
		return logToFile;
	}

	boolean isNaturalSorting() {
		return naturalSorting;
	}

	String getNotificationRingtone() {
		return notificationRingtone;
	}

	/**
	 * Falls back to CryptoUtil's default key until a password key has been derived.
	 */
	SecretKey getSecretKeyOrDefault() {
		return secretKey != null ? secretKey : CryptoUtil.defaultKey();
	}

	public String getIoBufferSizeText() {
		return ioBufferSize;
	}

	public int getIoBufferSize() {
		return Integer.valueOf(ioBufferSize);
	}
}
