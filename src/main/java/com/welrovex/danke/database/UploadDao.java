/*
 * Stores and reads upload records in the panupload table through the shared DatabaseHelper, using
 * one lazily created instance. Writes are keyed by file_key: saveOrUpdate first tries an update
 * and inserts only when no row matched. The three list queries keep only rows whose uid matches
 * the one stored under "last_login" in SharedPrefsStore. They split those rows by upload_status
 * into unfinished (0, 1, 2, -1), completed (3) and failed (4, -2). DatabaseMapper turns each
 * cursor into UploadInfo objects.
 */
package com.welrovex.danke.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrovex.danke.bean.UploadInfo;
import com.welrovex.danke.util.DatabaseMapper;
import com.welrovex.danke.util.SharedPrefsStore;

import java.util.ArrayList;

public class UploadDao {
    private String[] columns;
    private SQLiteOpenHelper dbHelper;
    private static UploadDao instance;

    public static UploadDao getInstance() {
        if (instance == null) {
            instance = new UploadDao();
        }
        return instance;
    }

    public UploadDao() {
        columns = new String[]{"_id", "uid", "size", "file_path", "update_time", "file_name", "file_key", "upload_status", "current_size", "file_type", "dir_id"};
        dbHelper = DatabaseHelper.getInstance();
    }

    public long insert(ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.insert("panupload", null, values);
    }

    public int deleteByFileKey(String fileKey) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes every row with this file_key for all users, since uid is not part of the filter.
        // Returns the number of rows deleted.
        return db.delete("panupload", "file_key= ?", new String[]{fileKey});
    }

    /**
     * Returns the number of updated rows, so a call that inserts returns 0, not the new row id.
     * The method is synchronized on this instance, so two concurrent calls cannot both match
     * nothing and both insert.
     */
    public synchronized int saveOrUpdate(ContentValues values, String fileKey) {
        String args[] = new String[]{fileKey};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int affected = db.update("panupload", values, "file_key = ?", args);
        if (affected == 0) {
            insert(values);
        }
        return affected;
    }

    public ArrayList<UploadInfo> getUnfinishedUploads(){
        // If no uid is stored, the default -1 is used, and only rows saved under uid -1 match.
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
        String where = "select * from panupload where uid = " + String.valueOf(uid) + " and upload_status in ( 0, 1, 2, -1 );";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(where,new String[0]);
        // The cursor is passed straight to DatabaseMapper, which builds the list from it.
        ArrayList<UploadInfo> uploadInfos = DatabaseMapper.parseUploadInfos(cursor);
        return uploadInfos;
    }

    public ArrayList<UploadInfo> getCompletedUploads(){
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
        String where = "select * from panupload where uid = " + String.valueOf(uid) + " and upload_status = 3;";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(where,new String[0]);
        return DatabaseMapper.parseUploadInfos(cursor);
    }

    public ArrayList<UploadInfo> getFailedUploads(){
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
        // Only statuses 4 and -2 count as failed. Any status outside the three lists appears in
        // none of them.
        String where = "select * from panupload where uid = " + String.valueOf(uid) + " and upload_status in ( 4, -2 );";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(where,new String[0]);
        return DatabaseMapper.parseUploadInfos(cursor);
    }
}
