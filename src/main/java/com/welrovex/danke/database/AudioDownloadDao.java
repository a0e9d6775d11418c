/*
 * Reads and writes the audiodownload table for the logged-in user. Each list method builds a
 * selection with the uid first and hands it to query(), which lets DatabaseMapper turn the cursor
 * into MusicInfo objects. Writes go through update, insert and delete, keyed by courseId and uid.
 * Completed lists sort by start time, or by orderIndex within an album; unfinished lists sort by
 * orderIndex first.
 */
package com.welrovex.danke.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.util.DatabaseMapper;
import com.welrovex.danke.util.SharedPrefsStore;

import java.util.ArrayList;

/**
 * Works on audiodownload. Like VideoDownloadDao, every method limits rows to the uid stored
 * under "last_login"/"uid" (-1 when none is stored). downloadStatus is PRESTART while a download
 * waits or runs, COMPLETED when its file is there, ERROR or WARN when it stopped.
 */
public class AudioDownloadDao {
    private static final String COMPLETED = "COMPLETED";
    private static final String PRESTART = "PRESTART";
    private final SQLiteOpenHelper dbHelper;
    private static AudioDownloadDao instance;

    public static AudioDownloadDao getInstance() {
        if (instance == null) {
            instance = new AudioDownloadDao();
        }
        return instance;
    }

    public AudioDownloadDao() {
        dbHelper = DatabaseHelper.getInstance();
    }

    private static String uid() {
        // Read on every call and never cached, so a change of login applies to the next query;
        // with no stored uid the argument is "-1", which matches only rows saved with uid -1.
        return String.valueOf(SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L));
    }

    private ArrayList<MusicInfo> query(String selection, String[] args, String orderBy) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // A null column list returns every column; the cursor is not closed here, and reading it
        // is left to DatabaseMapper.parseMusicInfos.
        Cursor cursor = db.query("audiodownload", null, selection, args, null, null, orderBy);
        return DatabaseMapper.parseMusicInfos(cursor);
    }

    public ArrayList<MusicInfo> getCompletedList() {
        // Covers all albums, oldest start first.
        return query("uid = ? and downloadStatus = ?", new String[]{uid(), COMPLETED}, "startDownloadTime asc");
    }

    public ArrayList<MusicInfo> getCompletedByAlbum(long albumId) {
        return query("uid = ? and downloadStatus = ? and albumId = ?", new String[]{uid(), COMPLETED, String.valueOf(albumId)}, "orderIndex asc");
    }

    /** The album's downloaded tracks; the same rows as getCompletedByAlbum. */
    public ArrayList<MusicInfo> getDownloadedList(long albumId) {
        return getCompletedByAlbum(albumId);
    }

    /** Downloads that wait or run. */
    public ArrayList<MusicInfo> getPrestartList() {
        return query("uid = ? and downloadStatus = ?", new String[]{uid(), PRESTART}, "orderIndex asc, startDownloadTime asc");
    }

    public ArrayList<MusicInfo> getPrestartByAlbum(long albumId) {
        return query("uid = ? and downloadStatus = ? and albumId = ?", new String[]{uid(), PRESTART, String.valueOf(albumId)}, "orderIndex asc");
    }

    /** Every download whose file is not complete, stopped ones too. */
    public ArrayList<MusicInfo> getUnfinishedList() {
        // Uses != COMPLETED, so PRESTART, ERROR and WARN rows all match, but a row whose
        // downloadStatus is NULL does not, because NULL != 'COMPLETED' is not true in SQL.
        return query("uid = ? and downloadStatus != ?", new String[]{uid(), COMPLETED}, "orderIndex asc, startDownloadTime asc");
    }

    public ArrayList<MusicInfo> getDownloadingByAlbum(long albumId) {
        return query("uid = ? and downloadStatus != ? and albumId = ?", new String[]{uid(), COMPLETED, String.valueOf(albumId)}, "orderIndex asc");
    }

    public long countUnfinished() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Same filter as getUnfinishedList, counted with SQL count(*) instead of loading rows.
        return DatabaseUtils.queryNumEntries(db, "audiodownload", "uid = ? and downloadStatus != ?", new String[]{uid(), COMPLETED});
    }

    public int updateByCourse(ContentValues values, long courseId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Matches on courseId and uid together, so only the current user's rows for that course
        // change; returns how many changed.
        return db.update("audiodownload", values, "courseId = ? and uid = ?", new String[]{String.valueOf(courseId), uid()});
    }

    /** Updates the course's row, or inserts one when it has none. Returns the rows updated. */
    public synchronized int updateOrInsert(ContentValues values, long courseId) {
        // synchronized, so two callers on the same DAO object cannot both see 0 and insert two
        // rows for one course.
        int affected = updateByCourse(values, courseId);
        if (affected == 0) {
            // Inserts values exactly as given: the row has a uid or courseId only if the caller
            // put them in values, its row id is not returned, and the method still returns 0.
            dbHelper.getWritableDatabase().insert("audiodownload", null, values);
        }
        return affected;
    }

    public int deleteByCourse(long courseId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes every row of this course for the current user and returns how many went.
        return db.delete("audiodownload", "courseId = ? and uid = ?", new String[]{String.valueOf(courseId), uid()});
    }

    /** Drops a download from the list, whatever its state. */
    public int removeDownload(MusicInfo musicInfo) {
        return deleteByCourse(musicInfo.courseId);
    }
}
