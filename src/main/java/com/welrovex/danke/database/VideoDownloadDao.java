/*
 * Stores and reads video download records in the videodownload table through the shared
 * DatabaseHelper, using one lazily created instance. Most reads and writes are limited to the uid
 * stored under "last_login" in SharedPrefsStore. queryByVideoAndQuality does not filter by uid and
 * counts matching rows for every user. Callers save progress through saveOrUpdate, which updates
 * an existing row and inserts one only when none matches. The list queries split rows by
 * download_status into completed, unfinished and failed, and pass each cursor to DatabaseMapper to
 * build VideoDownloadInfo objects.
 */
package com.welrovex.danke.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrovex.danke.bean.VideoDownloadInfo;
import com.welrovex.danke.util.DatabaseMapper;
import com.welrovex.danke.util.SharedPrefsStore;

import java.util.ArrayList;

public class VideoDownloadDao {
    private String[] columns;
    private SQLiteOpenHelper dbHelper;
    private static VideoDownloadDao instance;

    public static VideoDownloadDao getInstance() {
        if (instance == null) {
            instance = new VideoDownloadDao();
        }
        return instance;
    }

    public VideoDownloadDao() {
        // This projection is used by every query in this class. It leaves out uid, so returned
        // rows carry no uid column.
        columns = new String[]{"_id", "albumType", "albumId", "albumTitle", "shareUrl", "shareTitle",
                "shareDesc", "groupTitle", "groupIndex", "id", "title", "videoId", "playAuth",
                "courseIndex", "size", "has_marked", "cover_url", "audio_mode_url", "file_path",
                "quality", "download_status", "download_progress", "download_time"};
        dbHelper = DatabaseHelper.getInstance();
    }

    /**
     * Returns how many rows have this videoId and quality. The cursor is closed before returning,
     * so callers get only the count.
     */
    public int queryByVideoAndQuality(String videoId, String quality) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cursor = db.query("videodownload", columns, "videoId = ? and quality = ? ", new String[]{videoId, quality}, null, null, "videoId");
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Returns the cursor still open, sorted with the oldest download_time first. The caller owns
     * it; getCompletedVideos passes it on to DatabaseMapper.
     */
    public Cursor getCompletedCursor() {
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor result = db.query("videodownload", columns, "uid = ? and download_status = ? ", new String[]{String.valueOf(uid), VideoDownloadInfo.DownloadState.COMPLETED.getState()}, null, null, "download_time asc");
        return result;
    }

    public long insert(ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.insert("videodownload", null, values);
    }

    public int deleteByVideoId(String videoId) {
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Deletes only the current user's copy, so another user's download of the same video is
        // kept.
        int affected = db.delete("videodownload", "videoId= ? and uid = ? ", new String[]{videoId, String.valueOf(uid)});
        return affected;
    }

    public int updateByAlbumAndVideo(ContentValues values, String videoId, long albumId) {
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All three of albumId, videoId and uid must match. Returns the number of rows changed,
        // which is 0 when nothing matched.
        int affected = db.update("videodownload", values, "albumId = ? and videoId = ? and uid = ?", new String[]{String.valueOf(albumId), videoId, String.valueOf(uid)});
        return affected;
    }

    /**
     * First matches by videoId for the current user. If nothing matches, it falls back to the
     * lesson's position (albumId, groupIndex, courseIndex). For example, saving videoId "v2" for
     * album 7, group 1, course 3 while a row holds "v1" at that position gives 0 rows on the first
     * update and 1 on the second, so that row is overwritten rather than duplicated.
     */
    public synchronized int saveOrUpdate(ContentValues values, String videoId, long albumId, int groupIndex, int courseIndex) {
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int affected = db.update("videodownload", values, "videoId = ? and uid = ?", new String[]{videoId, String.valueOf(uid)});
        if (affected == 0) {
            affected = db.update("videodownload", values, "albumId = ? and groupIndex = ? and courseIndex = ? and uid = ?", new String[]{String.valueOf(albumId), String.valueOf(groupIndex), String.valueOf(courseIndex), String.valueOf(uid)});
        }
        // A row is inserted only when both updates changed nothing, and the method then returns 0.
        if (affected == 0) {
            insert(values);
        }
        return affected;
    }

    public ArrayList<VideoDownloadInfo> getCompletedVideos() {
        return DatabaseMapper.parseVideoDownloadInfos(getCompletedCursor());
    }

    public ArrayList<VideoDownloadInfo> getUnfinishedVideos() {
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Any status other than COMPLETED counts as unfinished, including the failed state. A row
        // whose download_status is NULL appears in neither this list nor the completed list,
        // because a comparison with NULL is never true.
        Cursor result = db.query("videodownload", columns, "uid = ? and download_status != ? ", new String[]{String.valueOf(uid), VideoDownloadInfo.DownloadState.COMPLETED.getState()}, null, null, "download_time asc");
        return DatabaseMapper.parseVideoDownloadInfos(result);
    }

    public ArrayList<VideoDownloadInfo> getCompletedVideosByAlbum(long albumId) {
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Orders by groupIndex, then courseIndex, so an album's lessons come back in their
        // position order, not the order they were downloaded.
        Cursor result = db.query("videodownload", columns, "uid = ? and download_status = ? and albumId = ? ", new String[]{String.valueOf(uid), VideoDownloadInfo.DownloadState.COMPLETED.getState(), String.valueOf(albumId)}, null, null, "groupIndex asc, courseIndex asc");
        return DatabaseMapper.parseVideoDownloadInfos(result);
    }

    public ArrayList<VideoDownloadInfo> getFailedVideos() {
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Returns only rows in the FAILED state, oldest download_time first. These rows also
        // appear in getUnfinishedVideos.
        Cursor result = db.query("videodownload", columns, "uid = ? and download_status = ? ", new String[]{String.valueOf(uid), VideoDownloadInfo.DownloadState.FAILED.getState()}, null, null, "download_time asc");
        return DatabaseMapper.parseVideoDownloadInfos(result);
    }
}
