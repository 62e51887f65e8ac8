/*
 * Keeps an in-memory snapshot of app settings taken from a SharedPreferences store, so the getters
 * never read storage themselves. load() fills the snapshot: flags use resource defaults,
 * list-valued strings are checked against resource arrays, and unusable stored values are replaced
 * and often written back. Password protection stores a salt, a round count and a SHA-256 digest of
 * the derived key. setPassword creates these, verifyPassword checks a candidate and keeps the
 * derived key in memory, and getCryptoKey uses a default key until then. Most setters write to
 * storage and then rerun the matching loader, so the same validation applies to new values.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.SecretKey;

public final class SettingsManager {

    /**
     * Constants read from string resources once, when the class is initialized; the public ones
     * give callers fixed strings to compare against setting values such as the theme or sorting
     * mode.
     */
    public static final String DEFAULT_FILE_ACTION_EDIT = Utils.getString(R.string.value_default_file_action_edit);
    public static final String DEFAULT_FILE_ACTION_TRANSFER = Utils.getString(R.string.value_default_file_action_transfer);
    public static final String DEFAULT_FILE_ACTION_VIEW = Utils.getString(R.string.value_default_file_action_view);
    /**
     * Fallback content type, used when the stored value fails Utils.isValidContentType; it is also
     * written back to storage.
     */
    private static final String DEFAULT_FILE_TYPE = Utils.getString(R.string.default_default_file_type);
    private static final String DEFAULT_DOT_FILE_TYPE = Utils.getString(R.string.default_default_dot_file_type);
    public static final String SORTING_MODE_NAME_DESC = Utils.getString(R.string.sorting_mode_name_desc);
    public static final String SORTING_MODE_SIZE_ASC = Utils.getString(R.string.sorting_mode_size_asc);
    public static final String SORTING_MODE_SIZE_DESC = Utils.getString(R.string.sorting_mode_size_desc);
    public static final String SORTING_MODE_LAST_MODIFIED_ASC = Utils.getString(R.string.sorting_mode_last_modified_asc);
    public static final String SORTING_MODE_LAST_MODIFIED_DESC = Utils.getString(R.string.sorting_mode_last_modified_desc);
    public static final String STREAM_BUFFER_1_MB = Utils.getString(R.string.stream_buffer_1_mb);
    public static final String STREAM_BUFFER_5_MB = Utils.getString(R.string.stream_buffer_5_mb);
    public static final String STREAM_BUFFER_15_MB = Utils.getString(R.string.stream_buffer_15_mb);
    public static final String STREAM_BUFFER_50_MB = Utils.getString(R.string.stream_buffer_50_mb);
    public static final String TIP_APP_MENU = Utils.getString(R.string.tip_app_menu);
    public static final String TIP_ICONS = Utils.getString(R.string.tip_icons);
    public static final String TIP_NEW_SITE = Utils.getString(R.string.tip_new_site);
    public static final String TIP_SAVE_SITE = Utils.getString(R.string.tip_save_site);
    public static final String TIP_UP_DIR = Utils.getString(R.string.tip_up_dir);
    public static final String TIP_DOWNLOAD = Utils.getString(R.string.tip_download);
    public static final String TIP_UPLOAD = Utils.getString(R.string.tip_upload);
    public static final String TRANSFER_TYPE_ASCII = Utils.getString(R.string.transfer_type_ascii);
    public static final String TRANSFER_TYPE_BINARY = Utils.getString(R.string.transfer_type_binary);
    public static final String THEME_DARK = Utils.getString(R.string.theme_dark);
    public static final String THEME_LIGHT = Utils.getString(R.string.theme_light);
    public static final String THEME_LIGHT_DAB = Utils.getString(R.string.theme_light_dab);
    /**
     * Lowest accepted key-derivation round count: loadPasswordData rejects stored counts below it,
     * and setPassword never picks fewer.
     */
    private static final int MIN_ROUNDS = 1000;
    private final SharedPreferences preferences;
    private boolean aggressiveCaching;
    private boolean acceptValidAndTrustedCertificates;
    private boolean alwaysReplaceExistingFiles;
    private String anonymousPassword;
    private boolean backNavUp;
    private boolean cacheLocalDirectories;
    private boolean cacheRemoteDirectories;
    /**
     * SHA-256 digest of the password-derived key. It is non-null exactly when stored password data
     * exists, and must be 32 bytes when loaded.
     */
    private byte[] challenge;
    private boolean confirmBeforeExiting;
    private String defaultDotFileType;
    private String defaultFileAction;
    private String defaultFileType;
    private String defaultLocalDirectory;
    private boolean displaySizesInBytes;
    private String language;
    private boolean logCrashes;
    private boolean logDebugMessages;
    private boolean logDirectoryListings;
    private boolean logToFile;
    private boolean naturalSorting;
    private String notificationRingtone;
    /**
     * Set only by setPassword or a successful verifyPassword, and never written to preferences;
     * null means no password has been proved in this session.
     */
    private SecretKey passwordKey;
    private boolean requireWifi;
    private String retryDelay;
    /**
     * Boxed so that null can mark "no password"; verifyPassword unboxes it.
     */
    private Integer rounds;
    private byte[] salt;
    private boolean showAverageSpeed;
    private boolean showTips;
    private boolean skipPermissionsCheck;
    private boolean sortFoldersBeforeFiles;
    private String sortingMode;
    private String streamBuffer;
    private boolean swipeDownToRefresh;
    private boolean tabs;
    private String theme;
    private String transferType;
    private boolean truncateLongPaths;

    /**
     * Loads at once so the getters are valid right after construction; this also opens or closes
     * the log file through App.instance().
     */
    public SettingsManager(@NonNull final SharedPreferences preferences) {
        this.preferences = preferences;
        load();
    }

    /**
     * Removes all three password keys in one synchronous commit. The in-memory fields are cleared
     * only if the commit succeeds, so a failed write leaves memory matching storage, and false is
     * returned.
     */
    public boolean deletePassword() {
        boolean success = false;

        if (preferences.edit().remove(Utils.getString(R.string.key_challenge))
                .remove(Utils.getString(R.string.key_rounds))
                .remove(Utils.getString(R.string.key_salt))
                .commit()) {
            passwordKey = null;
            challenge = null;
            salt = null;
            rounds = null;
            success = true;
        }

        return success;
    }

    public boolean getAcceptValidAndTrustedCertificates() {
        return acceptValidAndTrustedCertificates;
    }

    public boolean getAggressiveCaching() {
        return aggressiveCaching;
    }

    public boolean getAlwaysReplaceExistingFiles() {
        return alwaysReplaceExistingFiles;
    }

    @NonNull
    public String getAnonymousPassword() {
        return anonymousPassword;
    }

    public boolean getBackNavUp() {
        return backNavUp;
    }

    public boolean getCacheLocalDirectories() {
        return cacheLocalDirectories;
    }

    public boolean getCacheRemoteDirectories() {
        return cacheRemoteDirectories;
    }

    public boolean getConfirmBeforeExiting() {
        return confirmBeforeExiting;
    }

    @NonNull
    public String getDefaultFileAction() {
        return defaultFileAction;
    }

    @NonNull
    public String getDefaultDotFileType() {
        return defaultDotFileType;
    }

    @NonNull
    public String getDefaultFileType() {
        return defaultFileType;
    }

    @NonNull
    public String getDefaultLocalDirectory() {
        return defaultLocalDirectory;
    }

    public boolean getDisplaySizesInBytes() {
        return displaySizesInBytes;
    }

    @NonNull
    public String getLanguage() {
        return language;
    }

    public boolean getLogCrashes() {
        return logCrashes;
    }

    public boolean getLogDebugMessages() {
        return logDebugMessages;
    }

    public boolean getLogDirectoryListings() {
        return logDirectoryListings;
    }

    public boolean getLogToFile() {
        return logToFile;
    }

    public boolean getNaturalSorting() {
        return naturalSorting;
    }

    @NonNull
    public String getNotificationRingtone() {
        return notificationRingtone;
    }

    /**
     * Returns the verified password key if there is one, otherwise Crypto's default key. This lets
     * callers encrypt before, or without, any password being set.
     */
    public SecretKey getCryptoKey() {
        return passwordKey != null ? passwordKey : Crypto.getDefaultKey();
    }

    @Nullable
    public SecretKey getPasswordKey() {
        return passwordKey;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public boolean getRequireWifi() {
        return requireWifi;
    }

    @NonNull
    public String getRetryDelay() {
        return retryDelay;
    }

    public boolean getShowAverageSpeed() {
        return showAverageSpeed;
    }

    public boolean getShowTips() {
        return showTips;
    }

    public boolean getSortFoldersBeforeFiles() {
        return sortFoldersBeforeFiles;
    }

    @NonNull
    public String getSortingMode() {
        return sortingMode;
    }

    @NonNull
    public String getStreamBuffer() {
        return streamBuffer;
    }

    @NonNull
    private String getStringArrayValue(final int resKey, final int resStringArray, final int resDefValue) {
        final String key = Utils.getString(resKey);
        final String defValue = Utils.getString(resDefValue);
        final String value = preferences.getString(key, null);

        if (value != null) {
            final String[] elements = Utils.getStringArray(resStringArray);

            for (String element : elements) {
                if (element.equals(value)) {
                    return value;
                }
            }

            preferences.edit().putString(key, defValue).apply();
        }

        return defValue;
    }

    public boolean getSwipeDownToRefresh() {
        return swipeDownToRefresh;
    }

    public boolean getTabs() {
        return tabs;
    }

    @NonNull
    public String getTheme() {
        return theme;
    }

    @NonNull
    public String getTransferType() {
        return transferType;
    }

    public boolean getTruncateLongPaths() {
        return truncateLongPaths;
    }

    public boolean isPasswordSet() {
        return challenge != null;
    }

    public boolean isPasswordVerified() {
        return passwordKey != null;
    }

    /**
     * The tip id itself is the preference key; an absent key counts as not shown.
     */
    public boolean isTipShown(@NonNull final String id) {
        return preferences.getBoolean(id, false);
    }

    /**
     * Reloads every field from storage. It throws RuntimeException if loadPasswordData finds
     * corrupt password data, and that exception also escapes the constructor.
     */
    public void load() {
        confirmBeforeExiting = preferences.getBoolean(Utils.getString(R.string.key_confirm_before_exiting), Utils.getBool(R.bool.default_confirm_before_exiting));
        cacheLocalDirectories = preferences.getBoolean(Utils.getString(R.string.key_cache_local_directories), Utils.getBool(R.bool.default_cache_local_directories));
        cacheRemoteDirectories = preferences.getBoolean(Utils.getString(R.string.key_cache_remote_directories), Utils.getBool(R.bool.default_cache_remote_directories));
        displaySizesInBytes = preferences.getBoolean(Utils.getString(R.string.key_display_sizes_in_bytes), Utils.getBool(R.bool.default_display_sizes_in_bytes));
        logCrashes = preferences.getBoolean(Utils.getString(R.string.key_log_crashes), Utils.getBool(R.bool.default_log_crashes));
        logToFile = preferences.getBoolean(Utils.getString(R.string.key_log_to_file), Utils.getBool(R.bool.default_log_to_file));
        naturalSorting = preferences.getBoolean(Utils.getString(R.string.key_natural_sorting), Utils.getBool(R.bool.default_natural_sorting));
        backNavUp = preferences.getBoolean(Utils.getString(R.string.key_back_nav_up), Utils.getBool(R.bool.default_back_navigates_up));
        showTips = preferences.getBoolean(Utils.getString(R.string.key_show_tips), Utils.getBool(R.bool.default_show_tips));
        logDebugMessages = preferences.getBoolean(Utils.getString(R.string.key_log_debug_messages), Utils.getBool(R.bool.default_log_debug_messages));
        logDirectoryListings = preferences.getBoolean(Utils.getString(R.string.key_log_directory_listings), Utils.getBool(R.bool.default_log_directory_listings));
        sortFoldersBeforeFiles = preferences.getBoolean(Utils.getString(R.string.key_sort_folders_before_files), Utils.getBool(R.bool.default_sort_folders_before_files));
        acceptValidAndTrustedCertificates = preferences.getBoolean(Utils.getString(R.string.key_accept_valid_and_trusted_certificates), Utils.getBool(R.bool.default_accept_valid_and_trusted_certificates));
        requireWifi = preferences.getBoolean(Utils.getString(R.string.key_require_wifi), Utils.getBool(R.bool.default_require_wifi));
        alwaysReplaceExistingFiles = preferences.getBoolean(Utils.getString(R.string.key_always_replace_existing_files), Utils.getBool(R.bool.default_always_replace_existing_files));
        skipPermissionsCheck = preferences.getBoolean(Utils.getString(R.string.key_skip_permissions_check), Utils.getBool(R.bool.default_skip_permissions_check));
        showAverageSpeed = preferences.getBoolean(Utils.getString(R.string.key_show_average_speed), Utils.getBool(R.bool.default_show_average_speed));
        tabs = preferences.getBoolean(Utils.getString(R.string.key_tabs), Utils.getBool(R.bool.default_tabs));
        truncateLongPaths = preferences.getBoolean(Utils.getString(R.string.key_truncate_long_paths), Utils.getBool(R.bool.default_truncate_long_paths));
        swipeDownToRefresh = preferences.getBoolean(Utils.getString(R.string.key_swipe_down_to_refresh), Utils.getBool(R.bool.default_swipe_down_to_refresh));
        aggressiveCaching = preferences.getBoolean(Utils.getString(R.string.key_aggressive_caching), Utils.getBool(R.bool.default_aggressive_caching));

        // List-valued settings: each must match an entry of its resource array, or it falls back
        // to the resource default.
        language = getStringArrayValue(R.string.key_language, R.array.language_entry_values, R.string.default_language);
        sortingMode = getStringArrayValue(R.string.key_sorting_mode, R.array.sorting_mode_entry_values, R.string.default_sorting_mode);
        transferType = getStringArrayValue(R.string.key_transfer_type, R.array.transfer_type_entry_values, R.string.default_transfer_type);
        streamBuffer = getStringArrayValue(R.string.key_stream_buffer, R.array.stream_buffer_entry_values, R.string.default_stream_buffer);
        retryDelay = getStringArrayValue(R.string.key_retry_delay, R.array.retry_delay_entry_values, R.string.default_retry_delay);
        defaultFileAction = getStringArrayValue(R.string.key_default_file_action, R.array.default_file_action_entry_values, R.string.default_default_file_action);

        // Derived and validated fields; each loader may write a corrected value back to storage.
        loadPasswordData();
        loadTheme();
        loadAnonymousPassword();
        loadDefaultDotFileType();
        loadDefaultFileType();
        loadDefaultLocalDirectory();
        loadNotificationRingtone();

        // Runs on every load, so a change to logToFile takes effect the next time load is called.
        if (getLogToFile()) {
            App.instance().getLogFileManager().open();
        } else {
            App.instance().getLogFileManager().close();
        }
    }

    /**
     * A missing or empty stored value becomes "anonymous@" in memory only and is not written back.
     */
    private void loadAnonymousPassword() {
        final String defaultValue = "";

        anonymousPassword = preferences.getString(Utils.getString(R.string.key_anonymous_password), defaultValue);

        if (defaultValue.equals(anonymousPassword)) {
            anonymousPassword = "anonymous@";
        }
    }

    /**
     * An invalid stored content type is reset and persisted, so an invalid value passed to
     * setDefaultFileType ends up replaced by the default.
     */
    private void loadDefaultFileType() {
        defaultFileType = preferences.getString(Utils.getString(R.string.key_default_file_type), DEFAULT_FILE_TYPE);

        if (!Utils.isValidContentType(defaultFileType)) {
            defaultFileType = DEFAULT_FILE_TYPE;

            saveDefaultFileType(DEFAULT_FILE_TYPE);
        }
    }

    /**
     * An absent or empty path falls back to the download directory, which is then persisted.
     */
    private void loadDefaultLocalDirectory() {
        defaultLocalDirectory = preferences.getString(Utils.getString(R.string.key_default_local_directory), "");

        if ("".equals(defaultLocalDirectory)) {
            defaultLocalDirectory = Utils.getDownloadDirPath();

            saveDefaultLocalDirectory(defaultLocalDirectory);
        }

        //noinspection ResultOfMethodCallIgnored
        new File(defaultLocalDirectory).mkdirs();
    }

    /**
     * Clears every key, including password data and tip flags, before reloading. apply() updates
     * the in-memory preferences at once, so load() sees the cleared values.
     */
    public void loadDefaults() {
        preferences.edit().clear().apply();

        load();
    }

    /**
     * Same validate-and-persist pattern as loadDefaultFileType, with its own key and default.
     */
    private void loadDefaultDotFileType() {
        defaultDotFileType = preferences.getString(Utils.getString(R.string.key_default_dot_file_type), DEFAULT_DOT_FILE_TYPE);

        if (!Utils.isValidContentType(defaultDotFileType)) {
            defaultDotFileType = DEFAULT_DOT_FILE_TYPE;

            saveDefaultDotFileType(DEFAULT_DOT_FILE_TYPE);
        }
    }

    /**
     * The placeholder default is replaced by the system's default notification sound URI and
     * saved, so later loads read the real URI instead.
     */
    private void loadNotificationRingtone() {
        final String key = Utils.getString(R.string.key_notification_ringtone);
        final String defaultValue = Utils.getString(R.string.default_ringtone);

        notificationRingtone = preferences.getString(key, defaultValue);

        if (defaultValue.equals(notificationRingtone)) {
            notificationRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();

            preferences.edit().putString(key, notificationRingtone).apply();
        }
    }

    /**
     * An empty challenge means no password, and all three stored fields become null. Otherwise the
     * data must pass strict checks: at least MIN_ROUNDS rounds, a 32-byte challenge (SHA-256
     * length) and a present 32-byte salt. Any failure throws RuntimeException instead of silently
     * dropping the password.
     */
    private void loadPasswordData() {
        final String encodedPasswordChallenge = preferences.getString(Utils.getString(R.string.key_challenge), "");

        if (encodedPasswordChallenge.equals("")) {
            rounds = null;
            challenge = null;
            salt = null;
        } else {
            rounds = preferences.getInt(Utils.getString(R.string.key_rounds), 0);

            if (rounds < MIN_ROUNDS) {
                throw new RuntimeException();
            }

            try {
                challenge = Crypto.decodeString(encodedPasswordChallenge);
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }

            if (challenge.length != 32) {
                throw new RuntimeException();
            }

            final String encodedSalt = preferences.getString(Utils.getString(R.string.key_salt), "");

            if (encodedSalt.equals("")) {
                throw new RuntimeException();
            }

            try {
                salt = Crypto.decodeString(encodedSalt);
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }

            if (salt.length != 32) {
                throw new RuntimeException();
            }
        }
    }

    /**
     * When the old flag is true, the light theme is migrated to the string key and the old key is
     * removed. When the flag is false or absent, the old key is left in place and the theme goes
     * through the normal list validation.
     */
    private void loadTheme() {
        final String oldKey = Utils.getString(R.string.key_use_light_theme);

        // the theme preference used to be stored as a boolean
        if (preferences.getBoolean(oldKey, false)) {
            theme = SettingsManager.THEME_LIGHT;

            preferences.edit().remove(oldKey).putString(Utils.getString(R.string.key_theme), SettingsManager.THEME_LIGHT).apply();
        } else {
            theme = getStringArrayValue(R.string.key_theme, R.array.theme_entry_values, R.string.default_theme);
        }
    }

    private void saveDefaultDotFileType(@NonNull final String value) {
        preferences.edit().putString(Utils.getString(R.string.key_default_dot_file_type), value).apply();
    }

    private void saveDefaultFileType(@NonNull final String value) {
        preferences.edit().putString(Utils.getString(R.string.key_default_file_type), value).apply();
    }

    private void saveDefaultLocalDirectory(@NonNull final String value) {
        preferences.edit().putString(Utils.getString(R.string.key_default_local_directory), value).apply();
    }

    /**
     * Storing "" results in "anonymous@" through loadAnonymousPassword.
     */
    public void setAnonymousPassword(@NonNull final String value) {
        preferences.edit().putString(Utils.getString(R.string.key_anonymous_password), value).apply();

        loadAnonymousPassword();
    }

    /**
     * Saves first and then reloads, so an invalid type is reverted to the default both in storage
     * and in memory.
     */
    public void setDefaultFileType(@NonNull final String value) {
        saveDefaultFileType(value);

        loadDefaultFileType();
    }

    /**
     * An empty path results in the download directory, and the directory is created if possible.
     */
    public void setDefaultLocalDirectory(@NonNull final String value) {
        saveDefaultLocalDirectory(value);

        loadDefaultLocalDirectory();
    }

    /**
     * Validated like the default file type: an invalid value is replaced by DEFAULT_DOT_FILE_TYPE.
     */
    public void setDefaultDotFileType(@NonNull final String value) {
        saveDefaultDotFileType(value);

        loadDefaultDotFileType();
    }

    /**
     * Creates a new random salt and a calibrated round count, and stores the digest of the derived
     * key rather than the key itself. It returns false if any derivation or the digest yields
     * null, or if the commit fails.
     */
    public boolean setPassword(@NonNull final String password) {
        boolean success = false;

        final byte[] newSalt = Crypto.generateSalt();
        // uptimeMillis is monotonic, so changes to the wall clock cannot skew the timing.
        final long time = SystemClock.uptimeMillis();
        // This first derivation only measures how long 10000 rounds take on this device.
        SecretKey newPasswordKey = Crypto.deriveKey(password, newSalt, 10000);

        if (newPasswordKey != null) {
            // Scales the rounds so that a derivation takes about MIN_ROUNDS milliseconds. Example:
            // if 10000 rounds took 250 ms, 10000 * 1000 / 250 gives 40000 rounds; if they took
            // 20000 ms, the result of 500 is raised to 1000.
            final int newRounds = Math.max(MIN_ROUNDS, (int) (10000.0F * ((float) MIN_ROUNDS / (float) (SystemClock.uptimeMillis() - time))));

            // Re-derives with the calibrated count; this key is the one that is kept and digested.
            newPasswordKey = Crypto.deriveKey(password, newSalt, newRounds);

            if (newPasswordKey != null) {
                challenge = Crypto.getDigest(newPasswordKey.getEncoded(), "SHA-256");

                if (challenge != null) {
                    // Fields are set before the synchronous commit, whose result becomes the
                    // return value.
                    rounds = newRounds;
                    passwordKey = newPasswordKey;
                    salt = newSalt;

                    success = preferences.edit().putInt(Utils.getString(R.string.key_rounds), rounds)
                            .putString(Utils.getString(R.string.key_challenge), Crypto.encodeString(challenge))
                            .putString(Utils.getString(R.string.key_salt), Crypto.encodeString(salt)).commit();
                }
            }
        }

        return success;
    }

    /**
     * Updates the field and writes synchronously with commit; the commit result is ignored.
     */
    @SuppressLint("CommitPrefEdits")
    public void setSkipPermissionsCheck(final boolean value) {
        skipPermissionsCheck = value;

        preferences.edit().putBoolean(Utils.getString(R.string.key_skip_permissions_check), value).commit();
    }

    /**
     * The id is used directly as a preference key, so it shares a namespace with the settings
     * keys.
     */
    public void setTipShown(@NonNull final String id, final boolean value) {
        preferences.edit().putBoolean(id, value).apply();
    }

    public boolean skipPermissionsCheck() {
        return skipPermissionsCheck;
    }

    /**
     * Requires stored password data: rounds is unboxed, so calling this with no password set
     * throws NullPointerException. It derives a key with the stored salt and rounds and compares
     * its digest with the challenge. A null key or digest throws instead of returning false. A
     * mismatch leaves any earlier passwordKey in place.
     */
    public boolean verifyPassword(@NonNull final String value) {
        boolean success = false;

        final SecretKey key = Crypto.deriveKey(value, salt, rounds);

        if (key == null) {
            throw new RuntimeException();
        }

        final byte[] digest = Crypto.getDigest(key.getEncoded(), "SHA-256");

        if (digest == null) {
            throw new RuntimeException();
        }

        if (Arrays.equals(digest, challenge)) {
            // Caching the key makes isPasswordVerified true and makes getCryptoKey return it.
            passwordKey = key;
            success = true;
        }

        return success;
    }
}
