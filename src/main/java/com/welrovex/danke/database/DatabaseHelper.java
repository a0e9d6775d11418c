/*
 * Keeps the app's local SQLite database "jdxk_super.db" at schema version 10, with tables for
 * audio downloads, video downloads and upload records. The DAO classes share one lazily created
 * helper instance and use it to open readable or writable connections. A new database gets all
 * three tables in onCreate. On an older database, onUpgrade runs version-gated steps that add
 * columns, create missing tables and drop old ones. Each step first probes the schema with one of
 * the two tableExists overloads, so it is skipped when its change is already in place.
 */
package com.welrovex.danke.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrovex.danke.global.MyApplication;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Set by the first getInstance call and reused for the rest of the process.
     */
    private static DatabaseHelper instance;

    /**
     * Builds the helper from the object returned by MyApplication.getInstance(), so that object
     * must exist before the first call.
     */
    public static DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(MyApplication.getInstance());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        // SQLiteOpenHelper compares this version, 10, with the version stored in the file to
        // choose between onCreate and onUpgrade. New upgrade steps only run if this number is
        // raised.
        super(context, "jdxk_super.db", null, 10);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Each create call returns early if its table exists. If one call throws, the exception is
        // printed and swallowed, and the tables after it in this list are not created.
        try {
            createAudioDownloadTable(sqLiteDatabase);
            createVideoDownloadTable(sqLiteDatabase);
            createPanUploadTable(sqLiteDatabase);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Returns without changes when the stored version is not older than the target.
        if (oldVersion >= newVersion) {
            return;
        }

        try {
            // Stored versions up to 5 get albumType on audiodownload. The column probe skips the
            // ALTER when the column is present, because SQLite rejects adding a duplicate column.
            if (oldVersion <= 5) {
                if (!tableExists(sqLiteDatabase, "audiodownload", "albumType")) {
                    sqLiteDatabase.execSQL("ALTER TABLE audiodownload ADD COLUMN albumType TEXT");
                }
            }

            // Stored versions up to 7 get videodownload if it is missing. Its CREATE already has
            // the download_status, download_progress and download_time columns, so the version 9
            // probes below find them and skip their ALTERs.
            if (oldVersion <= 7) {
                createVideoDownloadTable(sqLiteDatabase);
            }

            // Stored versions below 8 lose the album and live tables. The existence checks mean a
            // database that never had them raises no error.
            if (oldVersion < 8) {
                if (tableExists(sqLiteDatabase, "album")) {
                    sqLiteDatabase.execSQL("drop table album");
                }
                if (tableExists(sqLiteDatabase, "live")) {
                    sqLiteDatabase.execSQL("drop table live");
                }
            }
            // The DEFAULT clauses fill rows that already exist. For example, an old video row gets
            // download_status 'COMPLETED' and download_progress 100, so earlier downloads read as
            // finished.
            if (oldVersion < 9) {
                if (!tableExists(sqLiteDatabase, "audiodownload", "downloadStatus")) {
                    sqLiteDatabase.execSQL("ALTER TABLE audiodownload ADD COLUMN downloadStatus TEXT DEFAULT 'COMPLETED'");
                }
                if (!tableExists(sqLiteDatabase, "audiodownload", "orderIndex")) {
                    sqLiteDatabase.execSQL("ALTER TABLE audiodownload ADD COLUMN orderIndex INTEGER");
                }
                if (!tableExists(sqLiteDatabase, "videodownload", "download_status")) {
                    sqLiteDatabase.execSQL("ALTER TABLE videodownload ADD COLUMN download_status TEXT DEFAULT 'COMPLETED'");
                }
                if (!tableExists(sqLiteDatabase, "videodownload", "download_progress")) {
                    sqLiteDatabase.execSQL("ALTER TABLE videodownload ADD COLUMN download_progress INTEGER DEFAULT 100");
                }
                if (!tableExists(sqLiteDatabase, "videodownload", "download_time")) {
                    sqLiteDatabase.execSQL("ALTER TABLE videodownload ADD COLUMN download_time LONG");
                }
                if (!tableExists(sqLiteDatabase, "audiodownload", "startDownloadTime")) {
                    sqLiteDatabase.execSQL("ALTER TABLE audiodownload ADD COLUMN startDownloadTime LONG");
                }
            }
            // The current version is 10, and only a stored version below 10 gets past the guard,
            // so every upgrade reaches this step. It does nothing if panupload already exists.
            if (oldVersion <= 10) {
                createPanUploadTable(sqLiteDatabase);
            }
        } catch (Exception e) {
            // A failure ends the remaining steps but is only printed. onUpgrade then returns
            // normally, so the file is still marked with the new version.
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    private void createAudioDownloadTable(SQLiteDatabase sqLiteDatabase) {
        boolean result = tableExists(sqLiteDatabase, "audiodownload");
        if (result) {
            return;
        }

        // This CREATE already includes every column that onUpgrade adds to audiodownload, so a
        // fresh database needs none of the upgrade steps.
        sqLiteDatabase.execSQL("CREATE TABLE audiodownload (_id INTEGER PRIMARY KEY AUTOINCREMENT, albumId LONG, albumTitle TEXT, isOnlyAudio TEXT, courseId LONG, courseTitle TEXT, cover TEXT, duration INTEGER, name TEXT, size INTEGER, url TEXT, author TEXT, uid TEXT, albumType TEXT, downloadStatus TEXT,orderIndex INTEGER,startDownloadTime LONG,teacherId LONG); ");
    }

    private void createVideoDownloadTable(SQLiteDatabase sqLiteDatabase) {
        boolean result = tableExists(sqLiteDatabase, "videodownload");
        if (result) {
            return;
        }

        sqLiteDatabase.execSQL("CREATE TABLE videodownload (_id INTEGER PRIMARY KEY AUTOINCREMENT, albumType INTEGER, albumId LONG, albumTitle TEXT, shareUrl TEXT, shareTitle TEXT, shareDesc TEXT, groupTitle TEXT, groupIndex INTEGER, id LONG, title TEXT, videoId TEXT, playAuth TEXT, uid TEXT, size LONG, has_marked BOOLEAN, cover_url TEXT, audio_mode_url TEXT, file_path TEXT, quality TEXT, courseIndex INTEGER, download_status TEXT, download_progress INTEGER, download_time LONG);");
    }

    private void createPanUploadTable(SQLiteDatabase sqLiteDatabase) {
        boolean result = tableExists(sqLiteDatabase, "panupload");
        if (result) {
            return;
        }
        sqLiteDatabase.execSQL("CREATE TABLE panupload (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, size LONG, dir_id LONG, file_path TEXT, update_time LONG, file_name TEXT, file_key TEXT, upload_status INTEGER, current_size LONG, file_type TEXT);");
    }

    /**
     * Counts entries in sqlite_master of type table whose name matches the trimmed input. A count
     * above zero means the table exists. A null name, a query error or no result row all return
     * false.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {
        if (null == tableName) {
            return false;
        }

        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select count(*) as c from Sqlite_master  where type ='table' and name ='" + tableName.trim() + "' ", null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }

        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        } finally {
            // The cursor is closed on every path, including after a caught exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    // Checks whether the given table has a column with the given name
    boolean tableExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            // LIMIT 0 returns no rows but still exposes the table's column names, so
            // getColumnIndex can find the column without reading any data. If the table is
            // missing, rawQuery throws, and the method returns false.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
                result = true;
            }
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
