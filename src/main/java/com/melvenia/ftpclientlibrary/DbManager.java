/*
 * Persists a file-transfer client's data in one SQLite database: saved sites, the transfer queue
 * and the file paths of each queue item, host fingerprints keyed by hostname and port, and
 * extension-to-MIME-type mappings. Password and proxy_password columns are stored encrypted with
 * the crypto key from the settings. User, account, domain and proxy_user are encrypted only while
 * a password key is set. Methods that must encrypt or decrypt return null, -1, false or (0, 0)
 * while Utils reports the app locked. The Raw readers return stored ciphertext untouched so
 * updateCredentials can re-encrypt every row under a new key. exportSites and importSites move
 * sites through a text format of column=value lines with a blank line after each site.
 */
package com.melvenia.ftpclientlibrary;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.annotation.Nullable;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.SecretKey;

/**
 * Each instance opens its own writable database handle in the constructor. Methods act on that
 * handle directly, and only loadDefaultFileTypes and updateCredentials group their writes in a
 * transaction.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
final public class DbManager {
    // Protocol ids as kept in the protocol column; getProtocol turns an id that App does not know
    // into the default protocol.
    public static final String PROTOCOL_FTP = "ftp";
    public static final String PROTOCOL_FTPS = "ftps";
    public static final String PROTOCOL_FTPSE = "ftpse";
    public static final String PROTOCOL_SMB = "smb";
    public static final String PROTOCOL_SFTP = "sftp";
    public static final String PROTOCOL_WEBDAV = "webdav";
    public static final String PROTOCOL_WEBDAVS = "webdavs";

    // Integer proxy kinds, numbered from zero for no proxy.
    public static final int PROXY_NONE = 0;
    public static final int PROXY_SOCKS4 = 1;
    public static final int PROXY_SOCKS5 = 2;
    public static final int PROXY_HTTP_CONNECT = 3;

    // The lazy first group stops at the first '=', so "host=a=b" yields column "host" and value
    // "a=b". A line with no '=', or with '=' as its first character, does not match.
    @SuppressWarnings("SpellCheckingInspection")
    private final static Pattern IMPORT_PATTERN = Pattern.compile("^(.+?)=(.*)$");

    // The order of this array fixes the cursor indexes that getQueueItems and getQueueItemsRaw
    // read. Inserting or moving a name shifts every later index those readers use.
    @SuppressWarnings("SpellCheckingInspection")
    private final static String[] QUEUE_ITEMS_COLUMNS = {"id",
            "position", "site_name", "message", "type", "status", "source_folder", "source_name",
            "source_type", "source_last_modified", "source_size", "target_folder", "protocol",
            "host", "port", "user", "password", "account", "passive_mode", "transfer_security",
            "force_show_hidden_files", "force_list", "time_zone", "character_encoding",
            "compression", "private_key", "domain", "preserve_file_modification_time",
            "reuse_ssl_session", "file_exists_action", "auth_first", "proxy_type", "proxy_host",
            "proxy_port", "proxy_user", "proxy_password"};

    // The order of this array fixes the indexes read by siteFromCursor and siteFromCursorRaw, and
    // it is also the column order exportSites writes. Reordering it changes both.
    @SuppressWarnings("SpellCheckingInspection")
    private final static String[] SITES_COLUMNS = {"name", "protocol", "host", "port", "user",
            "password", "account", "always_prompt_for_credentials", "local_directory",
            "remote_directory", "passive_mode", "authenticate_certificate",
            "require_secure_data_channel", "force_show_hidden_files", "force_list", "time_zone",
            "character_encoding", "notes", "compression", "private_key", "domain",
            "transfer_files_in_the_background", "preserve_file_modification_time",
            "reuse_ssl_session", "synchronized_browsing", "auth_first", "proxy_type", "proxy_host",
            "proxy_port", "proxy_user", "proxy_password"};

    // The single handle every query, insert, update and transaction in this class runs on.
    private final SQLiteDatabase database;

    // getWritableDatabase opens or creates the database through DbHelper before any method can
    // run.
    public DbManager() {
        DbHelper databaseHelper = new DbHelper();

        database = databaseHelper.getWritableDatabase();
    }

    // Removes every stored fingerprint.
    public void deleteFingerprints() {
        database.delete("fingerprints", null, null);
    }

    // Removes every file path recorded for one queue item, whether completed or not, and leaves
    // the item row itself in place.
    public void deleteQueueFiles(long itemId) {
        database.delete("queue_files", "item_id = ?", new String[]{String.valueOf(itemId)});
    }

    // Removes all sites with no unlock check, because nothing needs decrypting.
    public void deleteSites() {
        database.delete("sites", null, null);
    }

    // Returns false when the site is missing, when the app is locked (getSite then returns null),
    // or when reading throws. Otherwise it stores a copy under the new name and returns whether
    // that insert succeeded.
    public boolean cloneSite(String name, String newSiteName) {
        Site site;
        try {
            site = getSite(name);

            if (site == null) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        // Only the in-memory Site is renamed. The original row stays as it was, and insertSite
        // re-encrypts the credentials from their decrypted form.
        site.setName(newSiteName);

        return insertSite(site);
    }

    // Replaces the two-character sequences \n, \r and \\ with a newline, a carriage return and a
    // backslash, in that order. This undoes the escaping that keeps each exported value on one
    // line.
    private static String decodeString(String s) {
        return s.replace("\\n", "\n").replace("\\r", "\r").replace("\\\\", "\\");
    }

    // Uses the settings crypto key, which holds for every password and proxy_password column.
    @SuppressWarnings("SameParameterValue")
    private static String decryptString(String s) {
        return decryptString(getCryptoKey(), s);
    }

    // An empty string comes back unchanged without reaching Crypto, so blank passwords stay blank
    // in storage. A decryption failure, such as a wrong key, surfaces as an unchecked
    // RuntimeException.
    private static String decryptString(SecretKey key, String s) {
        if (s.equals("")) {
            return "";
        }
        try {
            return Crypto.decryptString(key, s);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    // Decrypts only while the settings hold a password key. Without one the stored text is
    // returned as it is, because encryptStringConditionally stored it in plain form.
    @SuppressWarnings("SameParameterValue")
    private static String decryptStringConditionally(String s) {
        SecretKey passwordKey = App.instance().getSettingsManager().getPasswordKey();

        if (passwordKey != null) {
            s = decryptString(passwordKey, s);
        }
        return s;
    }

    // Decrypts with the given key unless it equals Crypto's default key; with the default key the
    // value is returned unchanged.
    private static String decryptStringConditionally(SecretKey key, String s) {
        if (!key.equals(Crypto.getDefaultKey())) {
            s = decryptString(key, s);
        }
        return s;
    }

    // Removes the item row and then all of its file paths, so no queue_files rows outlive their
    // item.
    public void deleteQueueItem(long id) {
        database.delete("queue_items", "id=?", new String[]{String.valueOf(id)});
        database.delete("queue_files", "item_id=?", new String[]{String.valueOf(id)});
    }

    // True when at least one row with that name was deleted. An unknown name gives false.
    public boolean deleteSite(String name) {
        boolean result = false;

        if (database.delete("sites", "name=?", new String[]{name}) > 0) {
            result = true;
        }
        return result;
    }

    // True when a mapping for that extension existed and was removed.
    public boolean deleteFileType(String extension) {
        return database.delete("file_types", "extension=?", new String[]{extension}) > 0;
    }

    // Backslashes are doubled first, so the backslashes added for line breaks are not doubled
    // again. A value "a", newline, "b" becomes the four characters a\nb.
    private static String encodeString(String s) {
        return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    // Counterpart of decryptString(String), using the settings crypto key.
    @SuppressWarnings("SameParameterValue")
    private static String encryptString(String s) {
        return encryptString(getCryptoKey(), s);
    }

    // An empty string stays empty without encryption. A GeneralSecurityException is treated as
    // impossible and rethrown as an AssertionError.
    private static String encryptString(SecretKey key, String s) {
        if (s.equals("")) {
            return "";
        }
        try {
            return Crypto.encryptString(key, s);
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }

    // With no password key set, the value is returned unchanged and stored in plain form.
    @SuppressWarnings("SameParameterValue")
    private static String encryptStringConditionally(String s) {
        SecretKey passwordKey = App.instance().getSettingsManager().getPasswordKey();

        if (passwordKey != null) {
            s = encryptString(passwordKey, s);
        }
        return s;
    }

    // Encrypts only when the given key equals the password key the settings currently return. With
    // any other key, including null settings, the value passes through unchanged.
    private static String encryptStringConditionally(SecretKey key, String s) {
        SecretKey passwordKey = App.instance().getSettingsManager().getPasswordKey();

        if (key.equals(passwordKey)) {
            s = encryptString(key, s);
        }
        return s;
    }

    // Returns null when locked or on a write error, -1 when the file cannot be opened, and
    // otherwise the number of site rows written. Credentials are written so that the file does not
    // depend on this device's keys.
    @Nullable
    public Integer exportSites(String path) {
        if (!isSafeToEncryptDecrypt()) {
            return null;
        }
        int count = 0;

        // Reads all site columns as stored, so credential columns arrive encrypted and are
        // converted one by one below.
        Cursor cursor = querySites();

        if (cursor == null) {
            return null;
        }
        count = cursor.getCount();

        try {
            BufferedWriter bw;

            try {
                // The false flag truncates an existing file instead of appending to it.
                OutputStream fos = new FileOutputStream(path, false);

                // A ".gz" path is gzip-compressed, and importSites decompresses by the same suffix
                // rule.
                if (path.endsWith(".gz")) {
                    fos = new GZIPOutputStream(fos);
                }
                bw = new BufferedWriter(new OutputStreamWriter(fos));
            } catch (FileNotFoundException e) {
                return -1;
            } catch (IOException e) {
                return null;
            }

            try {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String columnName = cursor.getColumnName(i);
                        String value = cursor.getString(i);

                        // passwords are written encrypted with the default key, other credentials in plain text
                        if (columnName.equals("password") || columnName.equals("proxy_password")) {
                            // Stored passwords are decrypted with the device crypto key and
                            // re-encrypted with Crypto's default key, which importSites reverses.
                            // An empty password stays empty through both steps.
                            value = encryptString(Crypto.getDefaultKey(), decryptString(value));
                        } else if (columnName.equals("user") || columnName.equals("account") ||
                                columnName.equals("domain") || columnName.equals("proxy_user")) {
                            // These are written in plain text: decrypted when a password key is
                            // set, and copied as stored otherwise.
                            value = decryptStringConditionally(value);
                        }

                        // Each column becomes one line such as "port=21". encodeString keeps
                        // values with line breaks on that single line.
                        bw.write(columnName + "=" + encodeString(value) + "\n");
                    }
                    // The blank line closes the site record; importSites inserts a record only
                    // when it reaches this line.
                    bw.write("\n");
                    cursor.moveToNext();
                }
            } catch (IOException e) {
                return null;
            } finally {
                try {
                    bw.close();
                } catch (IOException ignored) {
                }
            }
        } finally {
            // The cursor is closed on every path, including the early -1 and null returns inside
            // the try.
            cursor.close();
        }
        return count;
    }

    // Returns every extension-to-MIME-type mapping. The TreeMap keeps them sorted by extension
    // whatever order the query gives.
    @SuppressWarnings("SpellCheckingInspection")
    public TreeMap<String, String> getFileTypes() {
        TreeMap<String, String> result = new TreeMap<>();

        @SuppressWarnings("SpellCheckingInspection")
        Cursor cursor = database.query("file_types", new String[]{"extension", "mime_type"}, null,
                null, null, null, "`extension` ASC");

        // An empty table skips the loop and yields an empty map.
        if (cursor.moveToFirst()) {
            do {
                result.put(cursor.getString(0), cursor.getString(1));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return result;
    }

    // Returns the fingerprint of the first row matching both hostname and port, or null when none
    // is stored.
    @Nullable
    public String getFingerprint(String hostname, int port) {
        String result = null;

        Cursor cursor = database.query("fingerprints", new String[]{"fingerprint"},
                "hostname=? AND port=?",
                new String[]{hostname, Integer.toString(port)}, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    // COUNT(*) always yields exactly one row, so reading the first row without checking
    // moveToFirst is sound.
    public int getFingerprintCount() {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM `fingerprints`", null);

        cursor.moveToFirst();

        int count = cursor.getInt(0);

        cursor.close();
        return count;
    }

    // The key used for password and proxy_password columns, as distinct from the optional password
    // key used for the other credentials.
    public static SecretKey getCryptoKey() {
        return App.instance().getSettingsManager().getCryptoKey();
    }

    // Falls back to App's default protocol so a row with an unknown protocol id still produces a
    // usable Site.
    private static Protocol getProtocol(String id) {
        Protocol result = App.instance().getProtocol(id);

        if (result == null) {
            result = App.instance().getDefaultProtocol();
        }
        return result;
    }

    // The flag is matched as "1" or "0", the values a boolean put into ContentValues is stored as
    // by insertQueueFile. A missing item gives an empty array.
    public String[] getQueueFiles(long itemId, boolean completed) {
        Cursor cursor = database.query("queue_files", new String[]{"path"},
                "`item_id` == ? AND `completed` == ?",
                new String[]{String.valueOf(itemId), completed ? "1" : "0"},
                null, null, null);
        String[] result = new String[cursor.getCount()];

        if (cursor.moveToFirst()) {
            for (int i = 0; i < result.length; i++) {
                result[i] = cursor.getString(0);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return result;
    }

    // Returns null while locked. Otherwise it returns the items in ascending position order with
    // credentials decrypted.
    @Nullable
    public QueueItem[] getQueueItems() {
        if (!isSafeToEncryptDecrypt()) {
            return null;
        }
        Cursor cursor = database.query("queue_items", QUEUE_ITEMS_COLUMNS, null, null, null, null,
                "`position` ASC");
        QueueItem[] result = new QueueItem[cursor.getCount()];

        if (cursor.moveToFirst()) {
            for (int i = 0; i < result.length; i++) {
                // Indexes follow QUEUE_ITEMS_COLUMNS; site_name (2) and message (3) are not read.
                // The nullable size and modification time become null instead of 0. The password
                // (16) goes through tryDecryptString, which keeps the stored text if decryption
                // fails, while proxy_password (35) goes through decryptString and throws.
                result[i] = new QueueItem(cursor.getInt(0), cursor.getInt(1), cursor.getInt(4),
                        cursor.getInt(5), cursor.getString(6), cursor.getString(7),
                        cursor.getInt(8), cursor.isNull(9) ? null : cursor.getLong(9),
                        cursor.isNull(10) ? null : cursor.getLong(10), cursor.getString(11),
                        cursor.getString(12), cursor.getString(13), cursor.getInt(14),
                        decryptStringConditionally(cursor.getString(15)),
                        tryDecryptString(cursor.getString(16)),
                        decryptStringConditionally(cursor.getString(17)),
                        cursor.getInt(18) != 0, cursor.getInt(19), cursor.getInt(20) != 0,
                        cursor.getInt(21) != 0, cursor.getString(22), cursor.getString(23),
                        cursor.getInt(24) != 0, cursor.getString(25),
                        decryptStringConditionally(cursor.getString(26)),
                        cursor.getInt(27) != 0, cursor.getInt(29), cursor.getInt(30) != 0,
                        cursor.getInt(31), cursor.getString(32), cursor.getInt(33),
                        decryptStringConditionally(cursor.getString(34)),
                        decryptString(cursor.getString(35)));
                cursor.moveToNext();
            }
        }

        cursor.close();
        return result;
    }

    // Reads the same columns as getQueueItems but passes credentials through as stored ciphertext,
    // with no unlock check, so updateCredentials can re-encrypt them.
    public QueueItem[] getQueueItemsRaw() {
        Cursor cursor = database.query("queue_items", QUEUE_ITEMS_COLUMNS, null, null, null, null,
                "`position` ASC");
        QueueItem[] result = new QueueItem[cursor.getCount()];

        if (cursor.moveToFirst()) {
            for (int i = 0; i < result.length; i++) {
                result[i] = new QueueItem(cursor.getInt(0), cursor.getInt(1), cursor.getInt(4),
                        cursor.getInt(5), cursor.getString(6), cursor.getString(7),
                        cursor.getInt(8), cursor.isNull(9) ? null : cursor.getLong(9),
                        cursor.isNull(10) ? null : cursor.getLong(10), cursor.getString(11),
                        cursor.getString(12), cursor.getString(13), cursor.getInt(14),
                        cursor.getString(15), cursor.getString(16), cursor.getString(17),
                        cursor.getInt(18) != 0, cursor.getInt(19), cursor.getInt(20) != 0,
                        cursor.getInt(21) != 0, cursor.getString(22), cursor.getString(23),
                        cursor.getInt(24) != 0, cursor.getString(25), cursor.getString(26),
                        cursor.getInt(27) != 0, cursor.getInt(29), cursor.getInt(30) != 0,
                        cursor.getInt(31), cursor.getString(32), cursor.getInt(33),
                        cursor.getString(34), cursor.getString(35));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return result;
    }

    // stored credentials can only be encrypted or decrypted while the app is unlocked
    private boolean isSafeToEncryptDecrypt() {
        return Utils.isUnlocked();
    }

    // Returns null both when no site has that name and when the app is locked.
    @Nullable
    public Site getSite(String name) {
        Site site = null;

        if (isSafeToEncryptDecrypt()) {
            Cursor cursor = database.query("sites", SITES_COLUMNS, "name=?", new String[]{name},
                    null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    site = siteFromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return site;
    }

    // Returns every site name, and an empty array when there are no sites. Names need no
    // decryption, so this works while locked.
    public String[] getSiteNames() {
        Cursor cursor = database.query("sites", new String[]{"name"}, null, null, null, null,
                null);

        try {
            if (cursor.moveToFirst()) {
                String[] result = new String[cursor.getCount()];

                for (int i = 0; i < result.length; i++) {
                    result[i] = cursor.getString(0);
                    cursor.moveToNext();
                }
                return result;
            }
            return new String[0];
        } finally {
            cursor.close();
        }
    }

    // Returns null while locked. Otherwise every site is returned with decrypted credentials.
    @Nullable
    public Site[] getSites() {
        if (!isSafeToEncryptDecrypt()) {
            return null;
        }
        Cursor cursor = querySites();

        try {
            ArrayList<Site> result = new ArrayList<>();

            // On an empty cursor moveToFirst fails, isAfterLast is already true, and the result is
            // an empty array.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                result.add(siteFromCursor(cursor));
                cursor.moveToNext();
            }
            return result.toArray(new Site[result.size()]);
        } finally {
            cursor.close();
        }
    }

    // Returns every site with credential fields still encrypted and no unlock check.
    // updateCredentials depends on this.
    public Site[] getSitesRaw() {
        Cursor cursor = querySites();

        try {
            ArrayList<Site> result = new ArrayList<>();

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                result.add(siteFromCursorRaw(cursor));
                cursor.moveToNext();
            }
            return result.toArray(new Site[result.size()]);
        } finally {
            cursor.close();
        }
    }

    // Returns a pair of (sites inserted, site records seen), and (0, 0) when locked or when the
    // file cannot be opened. Rows already inserted stay if reading stops partway.
    public Pair<Integer, Integer> importSites(File file) {
        if (!isSafeToEncryptDecrypt()) {
            return new Pair<>(0, 0);
        }
        BufferedReader br;

        try {
            InputStream fis = new FileInputStream(file);

            // Decompresses when the file name ends in ".gz", matching the suffix rule in
            // exportSites.
            if (file.getName().endsWith(".gz")) {
                fis = new GZIPInputStream(fis);
            }
            br = new BufferedReader(new InputStreamReader(fis));
        } catch (IOException e) {
            return new Pair<>(0, 0);
        }

        int successCount = 0;
        int totalCount = 0;
        Pair<Integer, Integer> result;

        try {
            ContentValues values = new ContentValues();
            String line;

            while (true) {
                line = br.readLine();

                // End of file returns the counts. A record is stored only when a blank line
                // follows it, which exportSites writes after every record.
                if (line == null) {
                    result = new Pair<>(successCount, totalCount);
                    break;
                } else if (line.equals("")) {
                    // an empty line ends the current site record
                    if (App.instance().isProtocolDefined(values.getAsString("protocol")) &&
                            insertRow("sites", values)) {
                        // A record whose protocol App does not define, or whose insert fails,
                        // still counts toward the total but not toward the successes.
                        successCount++;
                    }
                    totalCount++;

                    // A fresh ContentValues keeps a column from one record from leaking into the
                    // next.
                    values = new ContentValues();
                } else {
                    Matcher m = IMPORT_PATTERN.matcher(line);

                    // A line that is not column=value ends the import with the counts reached so
                    // far.
                    if (!m.find()) {
                        result = new Pair<>(successCount, totalCount);
                        break;
                    }
                    String columnName = m.group(1);
                    // Column names are used as they appear in the file, so an unknown column makes
                    // insertRow fail for that record.
                    String value = decodeString(m.group(2));

                    if (columnName.equals("password") || columnName.equals("proxy_password")) {
                        // The reverse of exportSites: decrypted with the default key, then
                        // encrypted with the device crypto key used by every stored password.
                        value = encryptString(decryptString(Crypto.getDefaultKey(), value));
                    } else if (columnName.equals("user") || columnName.equals("account") ||
                            columnName.equals("domain") || columnName.equals("proxy_user")) {
                        // Encrypted with the password key when one is set, otherwise stored as the
                        // plain text from the file.
                        value = encryptStringConditionally(value);
                    }
                    values.put(columnName, value);
                }
            }
        } catch (IOException e) {
            // A read error keeps the counts reached so far instead of failing the whole import.
            result = new Pair<>(successCount, totalCount);
        } finally {
            try {
                br.close();
            } catch (IOException ignored) {
            }
        }
        return result;
    }

    // Returns false when the insert fails, for example if the table rejects the row.
    public boolean insertFileType(String extension, String mimeType) {
        ContentValues values = new ContentValues();

        values.put("extension", extension);
        values.put("mime_type", mimeType);

        return insertRow("file_types", values);
    }

    // Stores a new hostname, port and fingerprint row. Replacing an existing fingerprint goes
    // through updateFingerprint.
    public boolean insertFingerprint(String hostname, int port, String fingerprint) {
        return insertRow("fingerprints", makeFingerprintContentValues(hostname, port, fingerprint));
    }

    // Does not check the insert result. SQLiteDatabase.insert reports failure as -1 rather than
    // throwing.
    public void insertQueueFile(long itemId, String path, boolean completed) {
        ContentValues values = new ContentValues();

        values.put("item_id", itemId);
        values.put("path", path);
        values.put("completed", completed);

        database.insert("queue_files", null, values);
    }

    // Returns the new row id, or -1 when locked or when the insert fails.
    public long insertQueueItem(QueueItem data) {
        long result = -1;
        if (!isSafeToEncryptDecrypt()) {
            return result;
        }
        ContentValues values = new ContentValues();

        values.put("position", data.position);
        // The site name and message are stored blank, and the queue readers do not read them back.
        values.put("site_name", "");
        values.put("message", "");
        values.put("type", data.type);
        values.put("status", data.status);
        values.put("source_folder", data.sourceFolder);
        values.put("source_name", data.sourceName);
        values.put("source_type", data.sourceType);
        values.put("source_last_modified", data.sourceLastModified);
        values.put("source_size", data.sourceSize);
        values.put("target_folder", data.targetFolder);
        values.put("protocol", data.protocol);
        values.put("host", data.host);
        values.put("port", data.port);
        values.put("user", encryptStringConditionally(data.user));
        // Passwords always use the device crypto key, while the surrounding user, account, domain
        // and proxy_user fields depend on a password key being set.
        values.put("password", encryptString(data.password));
        values.put("account", encryptStringConditionally(data.account));
        values.put("passive_mode", data.passiveMode);
        values.put("transfer_security", data.transferSecurity);
        values.put("force_show_hidden_files", data.forceShowHiddenFiles);
        values.put("force_list", data.forceList);
        values.put("time_zone", data.timeZone);
        values.put("character_encoding", data.characterEncoding);
        values.put("compression", data.compression);
        values.put("private_key", data.privateKey);
        values.put("domain", encryptStringConditionally(data.domain));
        values.put("preserve_file_modification_time", data.preserveFileModificationTime);
        values.put("file_exists_action", data.fileExistsAction);
        values.put("auth_first", data.authFirst);
        values.put("proxy_type", data.proxyType);
        values.put("proxy_host", data.proxyHost);
        values.put("proxy_port", data.proxyPort);
        values.put("proxy_user", encryptStringConditionally(data.proxyUser));
        values.put("proxy_password", encryptString(data.proxyPassword));

        result = database.insert("queue_items", null, values);
        return result;
    }

    // SQLiteException is swallowed, and both it and insert's -1 error value give false.
    private boolean insertRow(String table, ContentValues values) {
        boolean result = false;

        try {
            result = database.insert(table, null, values) != -1;
        } catch (SQLiteException ignored) {
        }
        return result;
    }

    // Refuses while locked, because makeSiteContentValues encrypts the credentials.
    public boolean insertSite(Site site) {
        return isSafeToEncryptDecrypt() && insertRow("sites", makeSiteContentValues(site));
    }

    // Replaces the whole file_types table with the defaults from ContentType inside one
    // transaction. The delete and the inserts commit together at endTransaction.
    public void loadDefaultFileTypes() {
        database.beginTransaction();
        // Clearing first means user-added or edited mappings are lost.
        database.execSQL("DELETE FROM `file_types`");

        @SuppressWarnings("SpellCheckingInspection")
        Map<String, String> fileTypes = ContentType.getDefaultExtensionMappings();

        for (Map.Entry<String, String> pair : fileTypes.entrySet()) {
            database.execSQL("INSERT INTO `file_types` VALUES(?, ?)",
                    new String[]{pair.getKey(), pair.getValue()});
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    // With a null hostname or port, only the fingerprint column is set. updateFingerprint relies
    // on this to change the fingerprint without touching the key columns.
    @SuppressWarnings("SpellCheckingInspection")
    private static ContentValues makeFingerprintContentValues(@SuppressWarnings("SameParameterValue") String hostname,
                                                              @SuppressWarnings("SameParameterValue") Integer port, String fingerprint) {
        ContentValues result = new ContentValues();

        if (hostname != null && port != null) {
            result.put("hostname", hostname);
            result.put("port", port);
        }
        result.put("fingerprint", fingerprint);
        return result;
    }

    // Booleans are stored as 1 or 0, and credentials are encrypted by the same rules as
    // insertQueueItem.
    private static ContentValues makeSiteContentValues(Site site) {
        ContentValues result = new ContentValues();

        result.put("name", site.getName());
        result.put("protocol", site.getProtocol().getId());
        result.put("host", site.getHost());
        result.put("port", site.getPort());
        result.put("user", encryptStringConditionally(site.getUser()));
        result.put("password", encryptString(site.getPassword()));
        result.put("account", encryptStringConditionally(site.getAccount()));
        result.put("always_prompt_for_credentials", site.getAlwaysPromptForCredentials() ? 1 : 0);
        result.put("local_directory", site.getLocalDirectory());
        result.put("remote_directory", site.getRemoteDirectory());
        result.put("passive_mode", site.getPassiveMode() ? 1 : 0);

        // Always stored as 1. The Site readers skip this column (index 11).
        result.put("authenticate_certificate", 1);

        // Stored as the enum ordinal and read back through TransferSecurity.values(), so
        // reordering that enum changes how existing rows read.
        result.put("require_secure_data_channel", site.getTransferSecurity().ordinal());
        result.put("force_show_hidden_files", site.getForceShowHiddenFiles() ? 1 : 0);
        result.put("force_list", site.getForceLIST() ? 1 : 0);
        result.put("time_zone", site.getTimeZone());
        result.put("character_encoding", site.getCharacterEncoding());
        result.put("notes", site.getNotes());
        result.put("compression", site.getCompression() ? 1 : 0);
        result.put("private_key", site.getPrivateKey());
        result.put("domain", encryptStringConditionally(site.getDomain()));
        result.put("transfer_files_in_the_background",
                site.getTransferFilesInTheBackground() ? 1 : 0);

        result.put("preserve_file_modification_time",
                site.getPreserveFileModificationTime() ? 1 : 0);

        result.put("synchronized_browsing", site.getSynchronizedBrowsing() ? 1 : 0);

        result.put("auth_first", site.getAuthFirst() ? 1 : 0);

        result.put("proxy_type", site.getProxyType());
        result.put("proxy_host", site.getProxyHost());
        result.put("proxy_port", site.getProxyPort());
        result.put("proxy_user", encryptStringConditionally(site.getProxyUser()));
        result.put("proxy_password", encryptString(site.getProxyPassword()));
        return result;
    }

    // Selects every site in SITES_COLUMNS order with no ordering clause.
    private Cursor querySites() {
        return database.query("sites", SITES_COLUMNS, null, null, null, null, null);
    }

    // Each id's position becomes its index in the array: {7, 3} gives item 7 position 0 and item 3
    // position 1. Items not listed keep their old positions, and the updates run without a
    // transaction.
    public void reorderQueueItems(long[] ids) {
        ContentValues values = new ContentValues();

        for (int i = 0; i < ids.length; i++) {
            values.put("position", i);
            database.update("queue_items", values, "id = ?", new String[]{String.valueOf(ids[i])});
        }
    }

    // Updates only the status column. An unknown id changes nothing.
    public void setQueueItemStatus(long itemId, int status) {
        ContentValues values = new ContentValues();

        values.put("status", status);
        database.update("queue_items", values, "id = ?", new String[]{String.valueOf(itemId)});
    }

    // Decrypts the whole site just to test that it exists. While locked, getSite returns null, so
    // this reports false even for an existing name.
    public boolean siteExists(String name) {
        return getSite(name) != null;
    }

    // Indexes follow SITES_COLUMNS. Password (5) and proxy_password (30) throw on decryption
    // failure, and the other credentials decrypt only while a password key is set. An out-of-range
    // TransferSecurity ordinal at index 12 throws ArrayIndexOutOfBoundsException.
    private static Site siteFromCursor(Cursor cursor) {
        return new Site(cursor.getString(0), getProtocol(cursor.getString(1)),
                cursor.getString(2), cursor.getInt(3), decryptStringConditionally(cursor.getString(4)),
                decryptString(cursor.getString(5)),
                decryptStringConditionally(cursor.getString(6)), cursor.getInt(7) != 0,
                cursor.getString(8), cursor.getString(9), cursor.getInt(10) != 0,
                Site.TransferSecurity.values()[cursor.getInt(12)], cursor.getInt(13) != 0,
                cursor.getInt(14) != 0, cursor.getString(15), cursor.getString(16),
                cursor.getString(17), cursor.getInt(18) != 0, cursor.getString(19),
                decryptStringConditionally(cursor.getString(20)), cursor.getInt(21) != 0,
                cursor.getInt(22) != 0, cursor.getInt(24) != 0, cursor.getInt(25) != 0,
                cursor.getInt(26), cursor.getString(27), cursor.getInt(28),
                decryptStringConditionally(cursor.getString(29)), decryptString(cursor.getString(30)));
    }

    // Builds a Site with the same index mapping as siteFromCursor but keeps credential columns as
    // stored ciphertext.
    private static Site siteFromCursorRaw(Cursor cursor) {
        return new Site(cursor.getString(0), getProtocol(cursor.getString(1)),
                cursor.getString(2), cursor.getInt(3), cursor.getString(4), cursor.getString(5),
                cursor.getString(6), cursor.getInt(7) != 0, cursor.getString(8),
                cursor.getString(9), cursor.getInt(10) != 0,
                Site.TransferSecurity.values()[cursor.getInt(12)], cursor.getInt(13) != 0,
                cursor.getInt(14) != 0, cursor.getString(15), cursor.getString(16),
                cursor.getString(17), cursor.getInt(18) != 0, cursor.getString(19),
                cursor.getString(20), cursor.getInt(21) != 0, cursor.getInt(22) != 0,
                cursor.getInt(24) != 0, cursor.getInt(25) != 0, cursor.getInt(26),
                cursor.getString(27), cursor.getInt(28), cursor.getString(29),
                cursor.getString(30));
    }

    // Returns "" for "", the plaintext when the crypto key decrypts the value, and the input
    // unchanged when decryption throws a GeneralSecurityException.
    public String tryDecryptString(String s) {
        String result;

        if (s.equals("")) {
            result = "";
        } else {
            result = s;
            try {
                result = Crypto.decryptString(getCryptoKey(), s);
            } catch (GeneralSecurityException ignored) {
            }
        }
        return result;
    }

    // Changes only the MIME type of an existing extension. The result comes from updateRow, so it
    // is true even when no row had that extension.
    public boolean updateFileType(String extension, String mimeType) {
        ContentValues values = new ContentValues();

        values.put("mime_type", mimeType);

        return updateRow("file_types", values, "extension=?", new String[]{extension});
    }

    // Replaces the fingerprint for one hostname and port, leaving those key columns untouched.
    public boolean updateFingerprint(String hostname, int port, String fingerprint) {
        return updateRow("fingerprints", makeFingerprintContentValues(null, null, fingerprint),
                "hostname=? AND port=?",
                new String[]{hostname, Integer.toString(port)});
    }

    // Re-encrypts every site and queue item credential from oldKey to newKey within one
    // transaction. A null key stands for Crypto's default key.
    public void updateCredentials(@Nullable SecretKey oldKey, @Nullable SecretKey newKey) {
        // With the default key, decryptStringConditionally returns the user fields unchanged, so a
        // null oldKey treats them as plain text.
        if (oldKey == null) {
            oldKey = Crypto.getDefaultKey();
        }
        if (newKey == null) {
            newKey = Crypto.getDefaultKey();
        }

        // If any decryption throws, endTransaction runs without setTransactionSuccessful and every
        // row updated so far is rolled back.
        database.beginTransaction();
        try {
            // Raw rows are needed because the normal readers would already have decrypted with the
            // settings keys.
            Site[] sites = getSitesRaw();

            for (Site site : sites) {
                ContentValues values = new ContentValues();

                // encryptStringConditionally encrypts only when newKey equals the password key the
                // settings currently return. The settings must already hold newKey for these
                // fields to be re-encrypted rather than stored in plain form.
                values.put("user", encryptStringConditionally(newKey,
                        decryptStringConditionally(oldKey, site.getUser())));
                values.put("password", encryptString(newKey,
                        decryptString(oldKey, site.getPassword())));
                values.put("account", encryptStringConditionally(newKey,
                        decryptStringConditionally(oldKey, site.getAccount())));
                values.put("domain", encryptStringConditionally(newKey,
                        decryptStringConditionally(oldKey, site.getDomain())));
                values.put("proxy_user", encryptStringConditionally(newKey,
                        decryptStringConditionally(oldKey, site.getProxyUser())));
                values.put("proxy_password", encryptString(newKey,
                        decryptString(oldKey, site.getProxyPassword())));

                // Rows are matched by name, so sites are updated one by one in place.
                updateRow("sites", values, "name=?", new String[]{site.getName()});
            }

            QueueItem[] queueItems = getQueueItemsRaw();

            for (QueueItem queueItem : queueItems) {
                ContentValues values = new ContentValues();

                values.put("user", encryptStringConditionally(newKey,
                        decryptStringConditionally(oldKey, queueItem.user)));
                values.put("password", encryptString(newKey,
                        decryptString(oldKey, queueItem.password)));
                values.put("account", encryptStringConditionally(newKey,
                        decryptStringConditionally(oldKey, queueItem.account)));
                values.put("domain", encryptStringConditionally(newKey,
                        decryptStringConditionally(oldKey, queueItem.domain)));
                values.put("proxy_user", encryptStringConditionally(newKey,
                        decryptStringConditionally(oldKey, queueItem.proxyUser)));
                values.put("proxy_password", encryptString(newKey,
                        decryptString(oldKey, queueItem.proxyPassword)));

                updateRow("queue_items", values, "id=?",
                        new String[]{String.valueOf(queueItem.id)});
            }
            // Reached only when every row converted; only this marks the transaction for commit.
            database.setTransactionSuccessful();
        } finally {
            // Commits when marked successful and rolls back otherwise, and it always runs so the
            // transaction is never left open.
            database.endTransaction();
        }
    }

    // Marks one path of one item, matched by both item id and path. If no such row exists, nothing
    // is inserted.
    public void updateQueueFile(long itemId, String path, boolean completed) {
        ContentValues values = new ContentValues();

        values.put("completed", completed);
        database.update("queue_files", values, "item_id = ? AND path = ?",
                new String[]{String.valueOf(itemId), path});
    }

    // SQLiteDatabase.update returns a row count, so the result is true whenever no SQLiteException
    // is thrown, even when no row matched.
    private boolean updateRow(String table, ContentValues values, String whereClause,
                              String[] whereArgs) {
        boolean result = false;

        try {
            result = database.update(table, values, whereClause, whereArgs) != -1;
        } catch (SQLiteException ignored) {
        }
        return result;
    }

    // The name parameter selects the row, while site.getName() supplies the new value, so this
    // also renames a site. Refused while locked.
    public boolean updateSite(String name, Site site) {
        return isSafeToEncryptDecrypt() && updateRow("sites", makeSiteContentValues(site), "name=?",
                new String[]{name});
    }
}
