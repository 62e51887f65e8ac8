/*
 * Stores the client's data in one SQLite database: saved sites, transfer queue items with per-file
 * progress rows under each item, server fingerprints keyed by host and port, and extension-to-MIME
 * mappings. Credential columns are encrypted on write and decrypted on read. Passwords always use
 * the key from getSecretKeyOrDefault. User, account, domain and proxy user are encrypted only when
 * the settings hold a secret key. Several site and queue methods first check isReady and return
 * null, false, -1 or an empty pair before verification. Sites move to and from line-based text
 * files, optionally gzipped, and reencryptCredentials rewrites every stored credential when the
 * key changes.
 */
package com.melvenia.ftpclientlibrary;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
 * All methods share the single writable connection opened at construction. beginTransaction,
 * setTransactionSuccessful and endTransaction are public and act on that same connection, so
 * several calls made between them commit or roll back together.
 */
public final class SiteDatabase {

    /**
     * Column order is the contract for the queue readers, which read by index: 0 is id, 15 to 17
     * are user, password and account, 26 is domain, and 34 and 35 are the proxy credentials.
     * site_name, message and reuse_ssl_session (indexes 2, 3 and 28) are selected but never read.
     * Inserting or moving a name here shifts every later index in both getQueueItems and
     * loadRawQueueItems.
     */
    private final static String[] queueColumns = {"id", "position", "site_name", "message", "type", "status", "source_folder", "source_name", "source_type", "source_last_modified", "source_size", "target_folder", "protocol", "host", "port", "user", "password", "account", "passive_mode", "transfer_security", "force_show_hidden_files", "force_list", "time_zone", "character_encoding", "compression", "private_key", "domain", "preserve_file_modification_time", "reuse_ssl_session", "file_exists_action", "auth_first", "proxy_type", "proxy_host", "proxy_port", "proxy_user", "proxy_password"};
    /**
     * siteFromCursor and rawSiteFromCursor read by index in this order, skipping
     * authenticate_certificate, transfer_files_in_the_background and reuse_ssl_session (indexes
     * 11, 21 and 23). exportSites writes one line per entry, so the export file's fields and their
     * order also follow this array.
     */
    private final static String[] siteColumns = {"name", "protocol", "host", "port", "user", "password", "account", "always_prompt_for_credentials", "local_directory", "remote_directory", "passive_mode", "authenticate_certificate", "require_secure_data_channel", "force_show_hidden_files", "force_list", "time_zone", "character_encoding", "notes", "compression", "private_key", "domain", "transfer_files_in_the_background", "preserve_file_modification_time", "reuse_ssl_session", "synchronized_browsing", "auth_first", "proxy_type", "proxy_host", "proxy_port", "proxy_user", "proxy_password"};
    /**
     * Opened once when the object is constructed; no method here closes it.
     */
    private final SQLiteDatabase database = new DatabaseHelper().getWritableDatabase();
    /**
     * The lazy group splits at the first '=', so "password=ab=cd" gives key "password" and value
     * "ab=cd", and "notes=" gives an empty value. The key needs at least one character, so a line
     * starting with '=' does not match.
     */
    private final static Pattern keyValuePattern = Pattern.compile("^(.+?)=(.*)$");

    /**
     * Package-private, so instances are created only from within this package.
     */
    SiteDatabase() {
    }

    private int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return this.database.update(table, values, whereClause, whereArgs);
    }

    private long insert(String table, String nullColumnHack, ContentValues values) {
        return this.database.insert(table, nullColumnHack, values);
    }

    /**
     * When hostname or port is null only the fingerprint column is set, which lets
     * updateFingerprint change the fingerprint without touching the row's key columns.
     */
    private static ContentValues fingerprintValues(String hostname, Integer port, String fingerprint) {
        ContentValues contentValues = new ContentValues();
        if (hostname != null && port != null) {
            contentValues.put("hostname", hostname);
            contentValues.put("port", port);
        }
        contentValues.put("fingerprint", fingerprint);
        return contentValues;
    }

    private Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return this.database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * Expects a cursor selected with siteColumns. Credential columns are decrypted with the keys
     * currently in settings, so a value that does not decrypt under them throws a RuntimeException
     * from decrypt. The security mode comes from the stored ordinal at index 12; a number outside
     * the enum's range throws ArrayIndexOutOfBoundsException.
     */
    private static Site siteFromCursor(Cursor cursor) {
        return new Site(cursor.getString(0), protocolByName(cursor.getString(1)), cursor.getString(2), cursor.getInt(3), decryptField(cursor.getString(4)), decryptPassword(cursor.getString(5)), decryptField(cursor.getString(6)), cursor.getInt(7) != 0, cursor.getString(8), cursor.getString(9), cursor.getInt(10) != 0, Site.SecurityMode.values()[cursor.getInt(12)], cursor.getInt(13) != 0, cursor.getInt(14) != 0, cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getInt(18) != 0, cursor.getString(19), decryptField(cursor.getString(20)), cursor.getInt(22) != 0, cursor.getInt(24) != 0, cursor.getInt(25) != 0, cursor.getInt(26), cursor.getString(27), cursor.getInt(28), decryptField(cursor.getString(29)), decryptPassword(cursor.getString(30)));
    }

    /**
     * An empty string is returned as is without calling CryptoUtil, so empty credentials stay
     * empty on every read and write. A GeneralSecurityException, such as one caused by a wrong
     * key, becomes an unchecked RuntimeException that aborts the caller. Inside a transaction,
     * that leaves the transaction unmarked, so it rolls back.
     */
    private static String decrypt(SecretKey secretKey, String value) {
        if (value.equals("")) {
            return "";
        }
        try {
            return CryptoUtil.decryptString(secretKey, value);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Mirror of siteFromCursor for writing. Booleans become 1 or 0, passwords go through
     * encryptPassword and the other credentials through encryptField.
     * transfer_files_in_the_background and reuse_ssl_session are not set here.
     */
    private static ContentValues siteValues(Site site) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", site.getName());
        contentValues.put("protocol", site.getProtocol().getScheme());
        contentValues.put("host", site.getHost());
        contentValues.put("port", Integer.valueOf(site.getPort()));
        contentValues.put("user", encryptField(site.getUsername()));
        contentValues.put("password", encryptPassword(site.getPassword()));
        contentValues.put("account", encryptField(site.getAccount()));
        contentValues.put("always_prompt_for_credentials", Integer.valueOf(site.isAlwaysPromptForCredentials() ? 1 : 0));
        contentValues.put("local_directory", site.getLocalDirectory());
        contentValues.put("remote_directory", site.getRemoteDirectory());
        contentValues.put("passive_mode", Integer.valueOf(site.isPassiveMode() ? 1 : 0));
        // Written as the constant 1 on every insert and update; no reader here uses the column.
        contentValues.put("authenticate_certificate", 1);
        // Stored as the enum ordinal and read back by position in SecurityMode.values(), so
        // reordering the enum's constants changes what existing rows mean.
        contentValues.put("require_secure_data_channel", Integer.valueOf(site.getSecurity().ordinal()));
        contentValues.put("force_show_hidden_files", Integer.valueOf(site.isForceShowHiddenFiles() ? 1 : 0));
        contentValues.put("force_list", Integer.valueOf(site.isForceList() ? 1 : 0));
        contentValues.put("time_zone", site.getTimeZone());
        contentValues.put("character_encoding", site.getCharacterEncoding());
        contentValues.put("notes", site.getNotes());
        contentValues.put("compression", Integer.valueOf(site.isCompressTransfers() ? 1 : 0));
        contentValues.put("private_key", site.getPrivateKey());
        contentValues.put("domain", encryptField(site.getDomain()));
        contentValues.put("preserve_file_modification_time", Integer.valueOf(site.isPreserveFileModificationTime() ? 1 : 0));
        contentValues.put("synchronized_browsing", Integer.valueOf(site.isSynchronizedBrowsing() ? 1 : 0));
        int i = 0;
        if (site.isAuthFirst()) {
            i = 1;
        }
        contentValues.put("auth_first", Integer.valueOf(i));
        contentValues.put("proxy_type", Integer.valueOf(site.getProxyType()));
        contentValues.put("proxy_host", site.getProxyHost());
        contentValues.put("proxy_port", Integer.valueOf(site.getProxyPort()));
        contentValues.put("proxy_user", encryptField(site.getProxyUser()));
        contentValues.put("proxy_password", encryptPassword(site.getProxyPassword()));
        return contentValues;
    }

    // Reads a site without decrypting any of its credential columns.
    private static Site rawSiteFromCursor(Cursor cursor) {
        // reencryptCredentials loads sites through this so the stored ciphertext reaches decrypt
        // with the old key. siteFromCursor would already have applied the current settings keys.
        return new Site(cursor.getString(0), protocolByName(cursor.getString(1)), cursor.getString(2), cursor.getInt(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7) != 0, cursor.getString(8), cursor.getString(9), cursor.getInt(10) != 0, Site.SecurityMode.values()[cursor.getInt(12)], cursor.getInt(13) != 0, cursor.getInt(14) != 0, cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getInt(18) != 0, cursor.getString(19), cursor.getString(20), cursor.getInt(22) != 0, cursor.getInt(24) != 0, cursor.getInt(25) != 0, cursor.getInt(26), cursor.getString(27), cursor.getInt(28), cursor.getString(29), cursor.getString(30));
    }

    /**
     * Non-password credentials are stored as plain text when the settings hold no key (see
     * encryptField), and reencryptCredentials maps a missing key to the default key. Under the
     * default key there is therefore nothing to decrypt, and the value comes back unchanged.
     */
    private static String decryptUnlessDefault(SecretKey secretKey, String value) {
        if (!secretKey.equals(CryptoUtil.defaultKey())) {
            return decrypt(secretKey, value);
        }
        return value;
    }

    /**
     * Same empty-string rule and exception wrapping as decrypt.
     */
    private static String encrypt(SecretKey secretKey, String value) {
        if (value.equals("")) {
            return "";
        }
        try {
            return CryptoUtil.encryptString(secretKey, value);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encrypts only when secretKey equals the key the settings hold at call time. Any other key,
     * including the default key when the settings hold none, leaves the value plain, matching what
     * encryptField would write. In reencryptCredentials the non-password fields therefore end up
     * encrypted only if the settings already return newKey when it runs.
     */
    private static String encryptForStorage(SecretKey secretKey, String value) {
        if (secretKey.equals(ClientApplication.getInstance().getSettings().getSecretKey())) {
            return encrypt(secretKey, value);
        }
        return value;
    }

    /**
     * Turns the two-character sequences backslash-n and backslash-r back into line breaks, then
     * collapses doubled backslashes into one.
     */
    private static String unescape(String value) {
        return value.replace("\\n", "\n").replace("\\r", "\r").replace("\\\\", "\\");
    }

    /**
     * Passwords are decrypted with the key from getSecretKeyOrDefault, so unlike decryptField
     * there is no plain-text branch.
     */
    private static String decryptPassword(String value) {
        return decrypt(defaultKey(), value);
    }

    /**
     * With no settings key the stored value is returned as is, because encryptField stored it
     * unencrypted.
     */
    private static String decryptField(String value) {
        SecretKey masterKey = ClientApplication.getInstance().getSettings().getSecretKey();
        return masterKey != null ? decrypt(masterKey, value) : value;
    }

    /**
     * Backslashes are doubled first so that the backslashes added for line breaks are not doubled
     * again. The result contains no line break, which keeps each exported field on one line;
     * importSites needs this because it reads line by line.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Always uses the key from getSecretKeyOrDefault, whereas encryptField skips encryption
     * whenever getSecretKey returns null.
     */
    private static String encryptPassword(String value) {
        return encrypt(defaultKey(), value);
    }

    /**
     * The settings are read on every call, so the key in force at that moment decides whether the
     * value is stored encrypted or plain.
     */
    private static String encryptField(String value) {
        SecretKey masterKey = ClientApplication.getInstance().getSettings().getSecretKey();
        return masterKey != null ? encrypt(masterKey, value) : value;
    }

    /**
     * A scheme that findProtocolByScheme does not resolve falls back to the default protocol. A
     * row with an unknown protocol therefore still loads instead of producing a null protocol.
     */
    private static FileEntry protocolByName(String name) {
        FileEntry protocol = ClientApplication.getInstance().findProtocolByScheme(name);
        if (protocol == null) {
            return ClientApplication.getInstance().getDefaultProtocol();
        }
        return protocol;
    }

    /**
     * Distinct from CryptoUtil.defaultKey(): this returns whatever getSecretKeyOrDefault yields,
     * while import, export and decryptUnlessDefault use CryptoUtil.defaultKey() directly.
     */
    private static SecretKey defaultKey() {
        return ClientApplication.getInstance().getSettings().getSecretKeyOrDefault();
    }

    // Like decryptPassword, but returns the stored value unchanged when it cannot be decrypted.
    private String decryptPasswordLenient(String value) {
        if (value.equals("")) {
            return "";
        }
        // getQueueItems uses this only for the queue password column. A password that fails to
        // decrypt comes back as its stored text instead of aborting the whole load. The proxy
        // password there still uses the strict decryptPassword.
        try {
            return CryptoUtil.decryptString(defaultKey(), value);
        } catch (GeneralSecurityException e) {
            return value;
        }
    }

    /**
     * Same column mapping as getQueueItems, but with no decryption and no isReady check. It serves
     * reencryptCredentials, which needs the stored ciphertexts.
     */
    private QueueItem[] loadRawQueueItems() {
        Cursor cursor = query("queue_items", queueColumns, null, null, null, null, "`position` ASC");
        // The array is sized from getCount and filled by index; an empty table gives an empty
        // array because moveToFirst returns false.
        QueueItem[] items = new QueueItem[cursor.getCount()];
        if (cursor.moveToFirst()) {
            for (int i = 0; i < items.length; i++) {
                items[i] = new QueueItem(cursor.getInt(0), cursor.getInt(1), cursor.getInt(4), cursor.getInt(5), cursor.getString(6), cursor.getString(7), cursor.getInt(8), cursor.isNull(9) ? null : Long.valueOf(cursor.getLong(9)), cursor.isNull(10) ? null : Long.valueOf(cursor.getLong(10)), cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getInt(14), cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getInt(18) != 0, cursor.getInt(19), cursor.getInt(20) != 0, cursor.getInt(21) != 0, cursor.getString(22), cursor.getString(23), cursor.getInt(24) != 0, cursor.getString(25), cursor.getString(26), cursor.getInt(27) != 0, cursor.getInt(29), cursor.getInt(30) != 0, cursor.getInt(31), cursor.getString(32), cursor.getInt(33), cursor.getString(34), cursor.getString(35));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return items;
    }

    /**
     * Gates the site and queue methods that call it. Until the settings report the challenge
     * verified, those methods return null, false, -1 or an empty pair instead of touching the
     * tables.
     */
    private boolean isReady() {
        return ClientApplication.getInstance().getSettings().isChallengeVerified();
    }

    /**
     * Raw counterpart of getSites, without the isReady check. On an empty table moveToFirst leaves
     * the cursor after the last row, so the loop never runs and an empty array is returned.
     */
    private Site[] loadRawSites() {
        Cursor cursor = querySites();
        try {
            ArrayList list = new ArrayList();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list.add(rawSiteFromCursor(cursor));
                cursor.moveToNext();
            }
            return (Site[]) list.toArray(new Site[list.size()]);
        } finally {
            cursor.close();
        }
    }

    private Cursor querySites() {
        return query("sites", siteColumns, null, null, null, null, null);
    }

    /**
     * Returns the number of rows removed; a null whereClause removes every row of the table.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return this.database.delete(table, whereClause, whereArgs);
    }

    /**
     * Returns the new row id, or -1 when not ready or when SQLite rejects the insert. site_name
     * and message are always written empty, and reuse_ssl_session is left out.
     */
    long insertQueueItem(QueueItem queueItem) {
        if (!isReady()) {
            return -1;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("position", Integer.valueOf(queueItem.position));
        contentValues.put("site_name", "");
        contentValues.put("message", "");
        contentValues.put("type", Integer.valueOf(queueItem.type));
        contentValues.put("status", Integer.valueOf(queueItem.status));
        contentValues.put("source_folder", queueItem.sourceFolder);
        contentValues.put("source_name", queueItem.sourceName);
        contentValues.put("source_type", Integer.valueOf(queueItem.sourceType));
        contentValues.put("source_last_modified", queueItem.sourceLastModified);
        contentValues.put("source_size", queueItem.sourceSize);
        contentValues.put("target_folder", queueItem.targetFolder);
        contentValues.put("protocol", queueItem.protocol);
        contentValues.put("host", queueItem.host);
        contentValues.put("port", Integer.valueOf(queueItem.port));
        // Credentials follow the same split as sites: user, account, domain and proxy user go
        // through encryptField, and both passwords through encryptPassword, which getQueueItems
        // reverses.
        contentValues.put("user", encryptField(queueItem.user));
        contentValues.put("password", encryptPassword(queueItem.password));
        contentValues.put("account", encryptField(queueItem.account));
        // Booleans are put as Boolean objects here, unlike the 1/0 integers in siteValues; the
        // readers test them with getInt(...) != 0.
        contentValues.put("passive_mode", Boolean.valueOf(queueItem.passiveMode));
        contentValues.put("transfer_security", Integer.valueOf(queueItem.transferSecurity));
        contentValues.put("force_show_hidden_files", Boolean.valueOf(queueItem.forceShowHiddenFiles));
        contentValues.put("force_list", Boolean.valueOf(queueItem.forceList));
        contentValues.put("time_zone", queueItem.timeZone);
        contentValues.put("character_encoding", queueItem.characterEncoding);
        contentValues.put("compression", Boolean.valueOf(queueItem.compression));
        contentValues.put("private_key", queueItem.privateKey);
        contentValues.put("domain", encryptField(queueItem.domain));
        contentValues.put("preserve_file_modification_time", Boolean.valueOf(queueItem.preserveFileModificationTime));
        contentValues.put("file_exists_action", Integer.valueOf(queueItem.fileExistsAction));
        contentValues.put("auth_first", Boolean.valueOf(queueItem.authFirst));
        contentValues.put("proxy_type", Integer.valueOf(queueItem.proxyType));
        contentValues.put("proxy_host", queueItem.proxyHost);
        contentValues.put("proxy_port", Integer.valueOf(queueItem.proxyPort));
        contentValues.put("proxy_user", encryptField(queueItem.proxyUser));
        contentValues.put("proxy_password", encryptPassword(queueItem.proxyPassword));
        return insert("queue_items", null, contentValues);
    }

    // The file holds one "column=value" line per field, with a blank line after each site.
    Pair<Integer, Integer> importSites(File file) {
        InputStream inputStream;
        // When not ready, no file is opened and (0, 0) is returned.
        if (!isReady()) {
            return new Pair<>(0, 0);
        }
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            // Gzip is chosen by the ".gz" file name suffix alone, matching exportSites.
            if (file.getName().endsWith(".gz")) {
                inputStream = new GZIPInputStream(fileInputStream);
            } else {
                inputStream = fileInputStream;
            }
            // This reader and the exportSites writer both use the platform default charset.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            int total = 0;
            int imported = 0;
            try {
                // All inserts share one transaction, which commits only if the end of the file is
                // reached.
                beginTransaction();
                // One ContentValues collects the fields of the current site and is cleared after
                // each blank line.
                ContentValues contentValues = new ContentValues();
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        // Fields read after the last blank line are dropped, since only a blank
                        // line inserts a site.
                        setTransactionSuccessful();
                        break;
                    } else if (line.equals("")) {
                        // Every blank line counts toward total, but a site counts toward imported
                        // only when its protocol is known and the insert succeeds. Example: a file
                        // with two sites, the second naming a protocol the application lacks,
                        // returns (1, 2). Consecutive blank lines each add to total.
                        if (ClientApplication.getInstance().hasProtocol(contentValues.getAsString("protocol")) && insert("sites", null, contentValues) != -1) {
                            imported++;
                        }
                        total++;
                        contentValues.clear();
                    } else {
                        Matcher matcher = keyValuePattern.matcher(line);
                        if (!matcher.find()) {
                            // A line without "=" stops reading. setTransactionSuccessful is then
                            // skipped, so endTransaction rolls back every insert and none is
                            // counted as imported.
                            imported = 0;
                            break;
                        }
                        // The value is unescaped before any decryption, reversing the escape
                        // applied by exportSites.
                        String key = matcher.group(1);
                        String value = unescape(matcher.group(2));
                        if (key.equals("password") || key.equals("proxy_password")) {
                            // The file holds passwords under CryptoUtil.defaultKey(), as
                            // exportSites writes them. They are decrypted with that key and
                            // re-encrypted with the settings-or-default key. A password that fails
                            // to decrypt throws a RuntimeException, which the catch below does not
                            // handle, so it leaves the method and endTransaction rolls back every
                            // insert.
                            value = encryptPassword(decrypt(CryptoUtil.defaultKey(), value));
                        } else if (key.equals("user") || key.equals("account") || key.equals("domain") || key.equals("proxy_user")) {
                            // These fields are plain text in the file and are encrypted only when
                            // the settings hold a key.
                            value = encryptField(value);
                        }
                        // Keys are used unchanged as column names. A name the sites table lacks
                        // makes the insert return -1, so that site counts toward total but not
                        // toward imported.
                        contentValues.put(key, value);
                    }
                }
                // The pair is built before the finally block ends the transaction, which commits
                // here because setTransactionSuccessful ran at the end of the file.
                return new Pair<>(Integer.valueOf(imported), Integer.valueOf(total));
            } catch (IOException e) {
                // The inserts are rolled back as well.
                return new Pair<>(Integer.valueOf(0), Integer.valueOf(total));
            } finally {
                try {
                    // endTransaction commits only when setTransactionSuccessful ran, and otherwise
                    // rolls back. A failure while closing the reader is ignored.
                    endTransaction();
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        } catch (IOException e) {
            // Reached when the file cannot be opened or, for a ".gz" name, when its gzip header
            // cannot be read.
            return new Pair<>(0, 0);
        }
    }

    /**
     * No isReady check. The port is bound as its decimal string. Returns null when no row matches;
     * with several matches the first returned row wins.
     */
    public String getFingerprint(String hostname, int port) {
        Cursor cursor = query("fingerprints", new String[]{"fingerprint"}, "hostname=? AND port=?", new String[]{hostname, Integer.toString(port)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Android nests these calls: when a transaction is already open, the methods here that begin
     * their own join it. Nothing commits until the outermost endTransaction, and any inner level
     * not marked successful makes the whole transaction roll back.
     */
    public void beginTransaction() {
        this.database.beginTransaction();
    }

    /**
     * Removes every per-file row of one queue item; the item row itself stays.
     */
    void deleteQueueFiles(long itemId) {
        beginTransaction();
        try {
            delete("queue_files", "item_id = ?", new String[]{String.valueOf(itemId)});
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * An id with no matching row changes nothing and raises no error.
     */
    void updateQueueItemStatus(long id, int status) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", Integer.valueOf(status));
        beginTransaction();
        try {
            update("queue_items", contentValues, "id = ?", new String[]{String.valueOf(id)});
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * Runs with no transaction and no isReady check. The insert result is discarded, so the caller
     * does not learn of a failed insert.
     */
    void insertQueueFile(long itemId, String path, boolean completed) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("item_id", Long.valueOf(itemId));
        contentValues.put("path", path);
        contentValues.put("completed", Boolean.valueOf(completed));
        insert("queue_files", (String) null, contentValues);
    }

    /**
     * A null key means CryptoUtil.defaultKey(). Passwords are always decrypted with oldKey and
     * re-encrypted with newKey. The other credential fields go through decryptUnlessDefault and
     * encryptForStorage, which treat them as plain text under the default key. Rows are updated
     * in one transaction, so a row that cannot be decrypted leaves every row under the old key.
     */
    void reencryptCredentials(SecretKey oldKey, SecretKey newKey) {
        if (oldKey == null) {
            oldKey = CryptoUtil.defaultKey();
        }
        if (newKey == null) {
            newKey = CryptoUtil.defaultKey();
        }
        beginTransaction();
        try {
            // Sites are read raw so that decrypt sees the stored ciphertext, not a value already
            // decrypted with the current settings key.
            for (Site site : loadRawSites()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("user", encryptForStorage(newKey, decryptUnlessDefault(oldKey, site.getUsername())));
                // Passwords are always re-encrypted, even under the default key. Example: with
                // oldKey null (so the default key) and a new user key, a stored password is
                // decrypted with the default key and encrypted with the user key. A plain user
                // name passes through decryptUnlessDefault unchanged and is encrypted only if the
                // settings already return the user key.
                contentValues.put("password", encrypt(newKey, decrypt(oldKey, site.getPassword())));
                contentValues.put("account", encryptForStorage(newKey, decryptUnlessDefault(oldKey, site.getAccount())));
                contentValues.put("domain", encryptForStorage(newKey, decryptUnlessDefault(oldKey, site.getDomain())));
                contentValues.put("proxy_user", encryptForStorage(newKey, decryptUnlessDefault(oldKey, site.getProxyUser())));
                contentValues.put("proxy_password", encrypt(newKey, decrypt(oldKey, site.getProxyPassword())));
                // Rows are matched by name, and only the six credential columns change.
                update("sites", contentValues, "name=?", new String[]{site.getName()});
            }
            // Queue items get the same treatment, matched by id instead of name.
            for (QueueItem queueItem : loadRawQueueItems()) {
                ContentValues queueValues = new ContentValues();
                queueValues.put("user", encryptForStorage(newKey, decryptUnlessDefault(oldKey, queueItem.user)));
                queueValues.put("password", encrypt(newKey, decrypt(oldKey, queueItem.password)));
                queueValues.put("account", encryptForStorage(newKey, decryptUnlessDefault(oldKey, queueItem.account)));
                queueValues.put("domain", encryptForStorage(newKey, decryptUnlessDefault(oldKey, queueItem.domain)));
                queueValues.put("proxy_user", encryptForStorage(newKey, decryptUnlessDefault(oldKey, queueItem.proxyUser)));
                queueValues.put("proxy_password", encrypt(newKey, decrypt(oldKey, queueItem.proxyPassword)));
                update("queue_items", queueValues, "id=?", new String[]{String.valueOf(queueItem.id)});
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * Each id's position becomes its index in the array: ids {7, 3} set item 7 to position 0 and
     * item 3 to position 1. Items not listed keep their old position, and an id with no row
     * changes nothing. The single ContentValues is overwritten on each pass.
     */
    void reorderQueue(long[] ids) {
        ContentValues contentValues = new ContentValues();
        beginTransaction();
        try {
            for (int i = 0; i < ids.length; i++) {
                contentValues.put("position", Integer.valueOf(i));
                update("queue_items", contentValues, "id = ?", new String[]{String.valueOf(ids[i])});
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * Returns false when not ready or when the insert returns -1; the transaction is marked
     * successful either way.
     */
    boolean insertSite(Site site) {
        if (!isReady()) {
            return false;
        }
        beginTransaction();
        try {
            boolean inserted = insert("sites", null, siteValues(site)) != -1;
            setTransactionSuccessful();
            return inserted;
        } finally {
            endTransaction();
        }
    }

    /**
     * True when at least one row was removed.
     */
    boolean deleteFileType(String extension) {
        return delete("file_types", "extension=?", new String[]{extension}) > 0;
    }

    /**
     * No isReady check. Returns whether SQLite accepted the row.
     */
    public boolean insertFingerprint(String hostname, int port, String fingerprint) {
        return insert("fingerprints", (String) null, fingerprintValues(hostname, Integer.valueOf(port), fingerprint)) != -1;
    }

    /**
     * name selects the existing row, while site may carry a different name, so this call also
     * renames. It returns true only when exactly one row changed.
     */
    boolean updateSite(String name, Site site) {
        if (!isReady()) {
            return false;
        }
        beginTransaction();
        try {
            // The transaction is marked successful even when no row matched; a rename onto an
            // existing name is ignored (no row changed) rather than thrown.
            boolean updated = this.database.updateWithOnConflict("sites", siteValues(site), "name=?", new String[]{name}, SQLiteDatabase.CONFLICT_IGNORE) == 1;
            setTransactionSuccessful();
            return updated;
        } finally {
            endTransaction();
        }
    }

    /**
     * The site passes through getSite, which decrypts its credentials, and then insertSite, which
     * encrypts them again under the current keys. A missing or not-ready source, or any exception
     * from getSite such as a decryption failure, gives false. Only the loaded copy is renamed; the
     * source row is untouched.
     */
    boolean copySite(String name, String newName) {
        Site site;
        try {
            site = getSite(name);
            if (site == null) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        site.setName(newName);
        return insertSite(site);
    }

    /**
     * Returns the paths of one item's files that are, or are not yet, completed, with completed
     * bound as "1" or "0". No ordering is requested, so the order is whatever SQLite returns.
     */
    String[] getQueueFilePaths(long itemId, boolean completed) {
        Cursor cursor = query("queue_files", new String[]{"path"}, "`item_id` == ? AND `completed` == ?", new String[]{String.valueOf(itemId), completed ? "1" : "0"}, null, null, null);
        String[] paths = new String[cursor.getCount()];
        if (cursor.moveToFirst()) {
            for (int i = 0; i < paths.length; i++) {
                paths[i] = cursor.getString(0);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return paths;
    }

    public void setTransactionSuccessful() {
        this.database.setTransactionSuccessful();
    }

    /**
     * Two separate deletes with no transaction: the item row first, then its per-file rows.
     */
    void deleteQueueItem(long id) {
        delete("queue_items", "id=?", new String[]{String.valueOf(id)});
        delete("queue_files", "item_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * The row is matched by both item id and path; a pair with no row changes nothing.
     */
    void updateQueueFileCompleted(long itemId, String path, boolean completed) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("completed", Boolean.valueOf(completed));
        beginTransaction();
        try {
            update("queue_files", contentValues, "item_id = ? AND path = ?", new String[]{String.valueOf(itemId), path});
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * True when a row with that name was removed. No isReady check.
     */
    boolean deleteSite(String name) {
        return delete("sites", "name=?", new String[]{name}) > 0;
    }

    /**
     * Only the fingerprint column is updated (see fingerprintValues). Returns true only when
     * exactly one row changed, so it is false when no row exists for that host and port.
     */
    public boolean updateFingerprint(String hostname, int port, String fingerprint) {
        return update("fingerprints", fingerprintValues(null, null, fingerprint), "hostname=? AND port=?", new String[]{hostname, Integer.toString(port)}) == 1;
    }

    /**
     * Returns whether SQLite accepted the row.
     */
    boolean insertFileType(String extension, String mimeType) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("extension", extension);
        contentValues.put("mime_type", mimeType);
        return insert("file_types", (String) null, contentValues) != -1;
    }

    // Returns the number of exported sites, -1 if the file cannot be created, or null on other failures.
    Integer exportSites(String path) {
        OutputStream outputStream;
        Integer result;
        // When not ready, returns null without creating the file.
        if (!isReady()) {
            return null;
        }
        Cursor cursor = querySites();
        if (cursor == null) {
            return null;
        }
        // The count is taken before writing and returned on success as the number of sites
        // written.
        int count = cursor.getCount();
        try {
            // An existing file is overwritten, not appended to.
            FileOutputStream fileOutputStream = new FileOutputStream(path, false);
            if (path.endsWith(".gz")) {
                outputStream = new GZIPOutputStream(fileOutputStream);
            } else {
                outputStream = fileOutputStream;
            }
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Every selected column is written in siteColumns order, including those
                    // siteFromCursor ignores.
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String columnName = cursor.getColumnName(i);
                        String string = cursor.getString(i);
                        if (columnName.equals("password") || columnName.equals("proxy_password")) {
                            // Passwords are decrypted with the settings-or-default key and
                            // re-encrypted with CryptoUtil.defaultKey(). importSites can therefore
                            // read the file back whatever key the settings hold. Example: under a
                            // user key, a stored password is decrypted with that key and written
                            // under the default key.
                            string = encrypt(CryptoUtil.defaultKey(), decryptPassword(string));
                        } else if (columnName.equals("user") || columnName.equals("account") || columnName.equals("domain") || columnName.equals("proxy_user")) {
                            // The other credentials are written as plain text; with no settings
                            // key they are already plain.
                            string = decryptField(string);
                        }
                        // Each field becomes one column=value line after escape.
                        bufferedWriter.write(columnName + "=" + escape(string) + "\n");
                    }
                    // The blank line ends a site; importSites inserts the collected site when it
                    // reads that line.
                    bufferedWriter.write("\n");
                    cursor.moveToNext();
                }
                // The finally block closes the writer, which flushes it and, for a ".gz" path,
                // finishes the gzip stream. A close failure is ignored, and the count is still
                // returned.
                return Integer.valueOf(count);
            } catch (IOException e) {
                result = null;
                return result;
            } finally {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                }
            }
        } catch (FileNotFoundException e) {
            // FileOutputStream could not create or open the path.
            return -1;
        } catch (IOException e) {
            // Reached when the gzip header cannot be written.
            result = null;
            return result;
        } finally {
            // The cursor is closed on every path once it has been opened.
            cursor.close();
        }
    }

    public void endTransaction() {
        this.database.endTransaction();
    }

    /**
     * True only when exactly one row was changed; an extension with no row returns false.
     */
    boolean updateFileTypeMime(String extension, String mimeType) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mime_type", mimeType);
        return update("file_types", contentValues, "extension=?", new String[]{extension}) == 1;
    }

    /**
     * Returns null when not ready or when no row has the name. Credentials are decrypted on read,
     * so a row that does not decrypt throws a RuntimeException.
     */
    public Site getSite(String name) {
        if (!isReady()) {
            return null;
        }
        Cursor cursor = query("sites", siteColumns, "name=?", new String[]{name}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return siteFromCursor(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs as a single statement inside its own transaction.
     */
    void deleteAllFingerprints() {
        beginTransaction();
        try {
            delete("fingerprints", (String) null, (String[]) null);
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * Removes only the site rows; queue items keep their own copies of connection and credential
     * data.
     */
    void deleteAllSites() {
        beginTransaction();
        try {
            delete("sites", (String) null, (String[]) null);
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * Goes through getSite, so it returns false when not ready and throws when the matching row
     * fails to decrypt.
     */
    boolean siteExists(String name) {
        return getSite(name) != null;
    }

    /**
     * A TreeMap keeps keys sorted regardless of the SQL order; if two rows share an extension, the
     * later one wins.
     */
    TreeMap<String, String> getFileTypes() {
        TreeMap<String, String> treeMap = new TreeMap<>();
        Cursor cursor = query("file_types", new String[]{"extension", "mime_type"}, null, null, null, null, "`extension` ASC");
        if (cursor.moveToFirst()) {
            do {
                treeMap.put(cursor.getString(0), cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return treeMap;
    }

    int countFingerprints() {
        // COUNT(*) always yields exactly one row, so the unchecked moveToFirst is enough.
        Cursor cursor = this.database.rawQuery("SELECT COUNT(*) FROM `fingerprints`", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Returns null when not ready and an empty array when the queue is empty, with rows in
     * position order. User, account, domain and proxy user go through decryptField. The password
     * uses the lenient decryptor and the proxy password the strict one.
     */
    QueueItem[] getQueueItems() {
        if (!isReady()) {
            return null;
        }
        Cursor cursor = query("queue_items", queueColumns, null, null, null, null, "`position` ASC");
        QueueItem[] items = new QueueItem[cursor.getCount()];
        if (cursor.moveToFirst()) {
            for (int i = 0; i < items.length; i++) {
                items[i] = new QueueItem(cursor.getInt(0), cursor.getInt(1), cursor.getInt(4), cursor.getInt(5), cursor.getString(6), cursor.getString(7), cursor.getInt(8), cursor.isNull(9) ? null : Long.valueOf(cursor.getLong(9)), cursor.isNull(10) ? null : Long.valueOf(cursor.getLong(10)), cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getInt(14), decryptField(cursor.getString(15)), decryptPasswordLenient(cursor.getString(16)), decryptField(cursor.getString(17)), cursor.getInt(18) != 0, cursor.getInt(19), cursor.getInt(20) != 0, cursor.getInt(21) != 0, cursor.getString(22), cursor.getString(23), cursor.getInt(24) != 0, cursor.getString(25), decryptField(cursor.getString(26)), cursor.getInt(27) != 0, cursor.getInt(29), cursor.getInt(30) != 0, cursor.getInt(31), cursor.getString(32), cursor.getInt(33), decryptField(cursor.getString(34)), decryptPassword(cursor.getString(35)));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return items;
    }

    /**
     * Returns an empty array when there are no sites.
     */
    public String[] getSiteNames() {
        // Unlike getSites, there is no isReady check and no credential column is read, so names
        // are available before verification.
        Cursor cursor = query("sites", new String[]{"name"}, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                String[] names = new String[cursor.getCount()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = cursor.getString(0);
                    cursor.moveToNext();
                }
                return names;
            }
            return new String[0];
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when not ready. Each row is decrypted through siteFromCursor, so one row that
     * fails to decrypt throws and no sites are returned.
     */
    public Site[] getSites() {
        if (!isReady()) {
            return null;
        }
        Cursor cursor = querySites();
        try {
            ArrayList list = new ArrayList();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list.add(siteFromCursor(cursor));
                cursor.moveToNext();
            }
            return (Site[]) list.toArray(new Site[list.size()]);
        } finally {
            cursor.close();
        }
    }

    /**
     * Replaces the whole table with the defaults from MimeTypes inside one transaction. The
     * positional INSERT fills columns in declaration order, so the table must have exactly two
     * columns, extension then mime_type.
     */
    void resetFileTypes() {
        this.database.beginTransaction();
        this.database.execSQL("DELETE FROM `file_types`");
        for (Map.Entry<String, String> entry : MimeTypes.getDefaultMimeTypes().entrySet()) {
            this.database.execSQL("INSERT INTO `file_types` VALUES(?, ?)", new String[]{entry.getKey(), entry.getValue()});
        }
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
    }
}
