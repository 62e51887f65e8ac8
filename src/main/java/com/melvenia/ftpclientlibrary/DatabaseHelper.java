/*
 * Creates and upgrades the app's SQLite database at schema version 11. It holds saved sites,
 * server fingerprints by host and port, transfer queue items with their files, and an
 * extension-to-MIME-type table. A fresh install runs onCreate, which builds every table in its
 * current form; an existing database goes through onUpgrade, which applies each step from its
 * stored version upward. The column lists in createSitesTable and createQueueTables must match
 * what the ALTER steps produce, so that both paths end with the same schema.
 */
package com.melvenia.ftpclientlibrary;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

final class DatabaseHelper extends SQLiteOpenHelper
{
    private static final String DB_NAME = "main.db";
    private static final int DB_VERSION = 11;

    DatabaseHelper()
    {
        // Uses the application singleton as the context, so the helper can be built wherever that
        // instance already exists.
        super(ClientApplication.getInstance(), DB_NAME, null, DB_VERSION);
    }

    private void createFileTypesTable(SQLiteDatabase db)
    {
        // The table and all its default rows commit together; without setTransactionSuccessful,
        // endTransaction would roll them back. This transaction nests inside the one
        // SQLiteOpenHelper opens around onCreate and onUpgrade.
        db.beginTransaction();
        db.execSQL("CREATE TABLE `file_types` (" +
                   "`extension` TEXT NOT NULL, " +
                   "`mime_type` TEXT NOT NULL, " +
                   "PRIMARY KEY (`extension`))");

        for (final Map.Entry<String, String> entry : MimeTypes.getDefaultMimeTypes().entrySet())
        {
            // Bind arguments keep extensions and MIME types out of the SQL text. The extension is
            // the primary key, and map keys are unique, so no insert collides.
            db.execSQL("INSERT INTO `file_types` VALUES(?, ?)", new String[] { entry.getKey(), entry.getValue() });
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private void createFingerprintsTable(SQLiteDatabase db)
    {
        // The composite key allows one stored fingerprint per hostname and port pair.
        db.execSQL("CREATE TABLE `fingerprints` (" +
                   "`hostname` TEXT NOT NULL, " +
                   "`port` INTEGER NOT NULL, " +
                   "`fingerprint` TEXT NOT NULL, " +
                   "PRIMARY KEY (`hostname`, `port`))");
    }

    private void createQueueTables(SQLiteDatabase db)
    {
        // Each queue item keeps its own copy of the connection settings (host, credentials, proxy
        // and transfer options) next to the site name. Later columns carry the same defaults as
        // their ALTER statements in onUpgrade.
        db.execSQL("CREATE TABLE `queue_items` (" +
                   "`id` INTEGER NOT NULL PRIMARY KEY, " +
                   "`position` INTEGER NOT NULL, " +
                   "`site_name` TEXT NOT NULL, " +
                   "`message` TEXT NOT NULL, " +
                   "`type` INTEGER NOT NULL, " +
                   "`status` INTEGER NOT NULL, " +
                   "`source_folder` TEXT NOT NULL, " +
                   "`source_name` TEXT NOT NULL, " +
                   "`source_type` INTEGER NOT NULL, " +
                   "`source_last_modified` INTEGER, " +
                   "`source_size` INTEGER, " +
                   "`target_folder` TEXT NOT NULL, " +
                   "`protocol` TEXT NOT NULL, " +
                   "`host` TEXT NOT NULL, " +
                   "`port` INTEGER NOT NULL, " +
                   "`user` TEXT NOT NULL, " +
                   "`password` TEXT NOT NULL, " +
                   "`account` TEXT NOT NULL, " +
                   "`passive_mode` INTEGER NOT NULL, " +
                   "`transfer_security` INTEGER NOT NULL, " +
                   "`force_show_hidden_files` INTEGER NOT NULL, " +
                   "`force_list` INTEGER NOT NULL, " +
                   "`time_zone` TEXT NOT NULL, " +
                   "`character_encoding` TEXT NOT NULL, " +
                   "`compression` INTEGER NOT NULL, " +
                   "`private_key` TEXT NOT NULL, " +
                   "`domain` TEXT NOT NULL, " +
                   "`preserve_file_modification_time` INTEGER NOT NULL, " +
                   "`reuse_ssl_session` INTEGER NOT NULL DEFAULT 1, " +
                   "`file_exists_action` INTEGER NOT NULL DEFAULT 0, " +
                   "`auth_first` INTEGER NOT NULL DEFAULT 0, " +
                   "`proxy_type` INTEGER NOT NULL DEFAULT 0, " +
                   "`proxy_host` TEXT NOT NULL DEFAULT '', " +
                   "`proxy_port` INTEGER NOT NULL DEFAULT 0, " +
                   "`proxy_user` TEXT NOT NULL DEFAULT '', " +
                   "`proxy_password` TEXT NOT NULL DEFAULT '')");

        // File rows point to their queue item through item_id; the index serves lookups of one
        // item's files.
        db.execSQL("CREATE TABLE `queue_files` (" +
                   "`item_id` INTEGER NOT NULL, " +
                   "`path` TEXT NOT NULL, " +
                   "`completed` INTEGER NOT NULL)");

        db.execSQL("CREATE INDEX `queue_files_item_id_idx` ON `queue_files`(`item_id`)");
    }

    private void createSitesTable(SQLiteDatabase db)
    {
        // Site names are the primary key, so two sites cannot share a name.
        db.execSQL("CREATE TABLE `sites` (" +
                   "`name` TEXT PRIMARY KEY, " +
                   "`protocol` TEXT NOT NULL," +
                   "`host` TEXT NOT NULL, " +
                   "`port` INTEGER NOT NULL, " +
                   "`user` TEXT NOT NULL, " +
                   "`password` TEXT NOT NULL, " +
                   "`account` TEXT NOT NULL, " +
                   "`always_prompt_for_credentials` INTEGER NOT NULL, " +
                   "`local_directory` TEXT NOT NULL, " +
                   "`remote_directory` TEXT NOT NULL, " +
                   "`passive_mode` INTEGER NOT NULL, " +
                   "`authenticate_certificate` INTEGER NOT NULL, " +
                   "`require_secure_data_channel` INTEGER NOT NULL, " +
                   "`force_show_hidden_files` INTEGER NOT NULL, " +
                   "`force_list` INTEGER NOT NULL, " +
                   "`time_zone` TEXT NOT NULL, " +
                   "`character_encoding` TEXT NOT NULL, " +
                   "`notes` TEXT NOT NULL, " +
                   "`compression` INTEGER NOT NULL DEFAULT 0, " +
                   "`private_key` TEXT NOT NULL DEFAULT '', " +
                   "`domain` TEXT NOT NULL DEFAULT '', " +
                   "`transfer_files_in_the_background` INTEGER NOT NULL DEFAULT 0, " +
                   "`preserve_file_modification_time` INTEGER NOT NULL DEFAULT 0, " +
                   "`reuse_ssl_session` INTEGER NOT NULL DEFAULT 1, " +
                   "`synchronized_browsing` INTEGER NOT NULL DEFAULT 0, " +
                   "`auth_first` INTEGER NOT NULL DEFAULT 0, " +
                   "`proxy_type` INTEGER NOT NULL DEFAULT 0, " +
                   "`proxy_host` TEXT NOT NULL DEFAULT '', " +
                   "`proxy_port` INTEGER NOT NULL DEFAULT 0, " +
                   "`proxy_user` TEXT NOT NULL DEFAULT '', " +
                   "`proxy_password` TEXT NOT NULL DEFAULT '')");
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createSitesTable(db);
        createFingerprintsTable(db);
        createQueueTables(db);
        createFileTypesTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Each case falls through so that every later upgrade step is applied as well.
        switch (oldVersion)
        {
            // A version-1 database gets the fingerprints table and then, through fall-through,
            // every step up to case 10.
            case 1:
                createFingerprintsTable(db);

            case 2:
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `compression` INTEGER NOT NULL DEFAULT 0");

            case 3:
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `private_key` TEXT NOT NULL DEFAULT ''");

            case 4:
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `domain` TEXT NOT NULL DEFAULT ''");

            case 5:
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `transfer_files_in_the_background` INTEGER NOT NULL DEFAULT 0");

            case 6:
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `preserve_file_modification_time` INTEGER NOT NULL DEFAULT 0");
                // Creates the queue tables in full current form, including the columns that cases
                // 8 to 10 add. The oldVersion > 6 guards below therefore skip those ALTERs here.
                // For example, from version 5 the table is created with reuse_ssl_session, and 5 >
                // 6 is false, so no duplicate-column error occurs.
                createQueueTables(db);

            case 7:
                // Builds the file_types table with its default MIME rows for databases that start
                // below version 8.
                createFileTypesTable(db);

            case 8:
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `reuse_ssl_session` INTEGER NOT NULL DEFAULT 1");
                // Only a queue_items table that existed before this upgrade run lacks the column;
                // for example, oldVersion 7 adds it here.
                if (oldVersion > 6)
                {
                    db.execSQL("ALTER TABLE `queue_items` ADD COLUMN `reuse_ssl_session` INTEGER NOT NULL DEFAULT 1");
                }

            case 9:
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `synchronized_browsing` INTEGER NOT NULL DEFAULT 0");
                if (oldVersion > 6)
                {
                    db.execSQL("ALTER TABLE `queue_items` ADD COLUMN `file_exists_action` INTEGER NOT NULL DEFAULT 0");
                }

            case 10:
                // Adds the auth_first and proxy columns to sites in one step; the defaults give
                // existing rows 0 or ''.
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `auth_first` INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `proxy_type` INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `proxy_host` TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `proxy_port` INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `proxy_user` TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `proxy_password` TEXT NOT NULL DEFAULT ''");
                if (oldVersion > 6)
                {
                    db.execSQL("ALTER TABLE `queue_items` ADD COLUMN `auth_first` INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE `queue_items` ADD COLUMN `proxy_type` INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE `queue_items` ADD COLUMN `proxy_host` TEXT NOT NULL DEFAULT ''");
                    db.execSQL("ALTER TABLE `queue_items` ADD COLUMN `proxy_port` INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE `queue_items` ADD COLUMN `proxy_user` TEXT NOT NULL DEFAULT ''");
                    db.execSQL("ALTER TABLE `queue_items` ADD COLUMN `proxy_password` TEXT NOT NULL DEFAULT ''");
                }
        }
    }
}
