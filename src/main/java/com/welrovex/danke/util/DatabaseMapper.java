/*
 * Converts rows between SQLite cursors and the VideoDownloadInfo, MusicInfo and UploadInfo beans,
 * in both directions. Each parse method walks its cursor from the first row until isAfterLast and
 * builds one bean per row, looking columns up by name. It closes the cursor in a finally block, so
 * the caller hands the cursor over and must not read it afterwards. An exception in any row is
 * logged and stops the walk, and the list built so far is returned. Each toContentValues method
 * writes the reverse mapping and adds a uid column taken from the last_login preference store.
 */
package com.welrovex.danke.util;

import android.content.ContentValues;
import android.database.Cursor;

import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.bean.UploadInfo;
import com.welrovex.danke.bean.VideoDownloadInfo;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;

/**
 * Cursor转化为Bean工具类
 */

public class DatabaseMapper {
    /**
     * Cursor转化为 ArrayList<VideoDownloadInfo>
     */
    public static ArrayList<VideoDownloadInfo> parseVideoDownloadInfos(Cursor cursor) {
        // The list is created before any cursor work. A null cursor, an empty result or a failing
        // row therefore all still yield a non-null list, empty or partial.
        ArrayList<VideoDownloadInfo> videoDownloadInfos = new ArrayList<>();
        try {
            // A null cursor skips parsing, and the empty list is returned.
            if (cursor != null) {
                // On an empty cursor isAfterLast is already true after moveToFirst, so the loop
                // body never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    VideoDownloadInfo videoDownloadInfo = new VideoDownloadInfo();

                    // getColumnIndex gives -1 when a column is absent, so every column named in
                    // this loop must be present in the query that produced the cursor.
                    videoDownloadInfo.setAlbumId(cursor.getLong(cursor.getColumnIndex("albumId")));
                    videoDownloadInfo.setAlbumType(cursor.getInt(cursor.getColumnIndex("albumType")));
                    videoDownloadInfo.setAlbumTitle(cursor.getString(cursor.getColumnIndex("albumTitle")));

                    videoDownloadInfo.setShareTitle(cursor.getString(cursor.getColumnIndex("shareTitle")));
                    videoDownloadInfo.setShareUrl(cursor.getString(cursor.getColumnIndex("shareUrl")));
                    videoDownloadInfo.setShareDesc(cursor.getString(cursor.getColumnIndex("shareDesc")));

                    videoDownloadInfo.setGroupIndex(cursor.getInt(cursor.getColumnIndex("groupIndex")));
                    videoDownloadInfo.setGroupTitle(cursor.getString(cursor.getColumnIndex("groupTitle")));

                    videoDownloadInfo.setId(cursor.getLong(cursor.getColumnIndex("id")));
                    videoDownloadInfo.setPlayAuth(cursor.getString(cursor.getColumnIndex("playAuth")));
                    videoDownloadInfo.setTitle(cursor.getString(cursor.getColumnIndex("title")));

                    videoDownloadInfo.setVideoId(cursor.getString(cursor.getColumnIndex("videoId")));
                    videoDownloadInfo.setCourseIndex(cursor.getInt(cursor.getColumnIndex("courseIndex")));
                    videoDownloadInfo.setFileSize(cursor.getLong(cursor.getColumnIndex("size")));
                    // toContentValues writes has_marked as a Boolean, which SQLite keeps as 1 or
                    // 0. Read back as text, only "1" becomes true; "0", null or anything else
                    // becomes false.
                    String hasMarked = cursor.getString(cursor.getColumnIndex("has_marked"));
                    videoDownloadInfo.setHasMarked("1".equals(hasMarked));

                    videoDownloadInfo.setCoverUrl(cursor.getString(cursor.getColumnIndex("cover_url")));
                    videoDownloadInfo.setAudioModeUrl(cursor.getString(cursor.getColumnIndex("audio_mode_url")));
                    videoDownloadInfo.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
                    videoDownloadInfo.setQuality(cursor.getString(cursor.getColumnIndex("quality")));

                    // The stored text must equal a DownloadState constant name exactly.
                    // Enum.valueOf throws on any other text or on null, which ends the walk and
                    // leaves later rows unread.
                    videoDownloadInfo.setDownloadState(VideoDownloadInfo.DownloadState.valueOf(cursor.getString(cursor.getColumnIndex("download_status"))));
                    videoDownloadInfo.setDownloadProgress(cursor.getInt(cursor.getColumnIndex("download_progress")));
                    videoDownloadInfo.setDownloadTime(cursor.getLong(cursor.getColumnIndex("download_time")));


                    videoDownloadInfos.add(videoDownloadInfo);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // The exception is only logged, not rethrown; the caller receives the rows built
            // before the failure.
            ThrowableExtension.printStackTrace(e);
        } finally {
            // Runs after both success and failure whenever EmptyUtils reports the cursor as not
            // empty, so this method owns the cursor once it is passed in.
            if (EmptyUtils.isNotEmpty(cursor)) {
                cursor.close();
            }
        }
        return videoDownloadInfos;
    }

    /**
     * Cursor转化为 ArrayList<MusicInfo>
     */
    public static ArrayList<MusicInfo> parseMusicInfos(Cursor cursor) {
        // Same walk, ownership and failure rules as parseVideoDownloadInfos, but fields are
        // assigned directly instead of through setters.
        ArrayList<MusicInfo> musicInfos = new ArrayList<>();
        try {
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    MusicInfo musicInfo = new MusicInfo();

                    musicInfo.albumId = cursor.getLong(cursor.getColumnIndex("albumId"));
                    musicInfo.startDownloadTime = cursor.getLong(cursor.getColumnIndex("startDownloadTime"));
                    musicInfo.albumTitle = cursor.getString(cursor.getColumnIndex("albumTitle"));
                    // For audio built by AudioItem.createMusicInfo this can hold the url-derived
                    // id, or 0 for an empty url.
                    musicInfo.courseId = cursor.getLong(cursor.getColumnIndex("courseId"));
                    musicInfo.courseTitle = cursor.getString(cursor.getColumnIndex("courseTitle"));
                    musicInfo.cover = cursor.getString(cursor.getColumnIndex("cover"));
                    musicInfo.duration = cursor.getInt(cursor.getColumnIndex("duration"));
                    musicInfo.name = cursor.getString(cursor.getColumnIndex("name"));
                    musicInfo.size = cursor.getInt(cursor.getColumnIndex("size"));
                    musicInfo.url = cursor.getString(cursor.getColumnIndex("url"));
                    musicInfo.author = cursor.getString(cursor.getColumnIndex("author"));
                    musicInfo.albumType = cursor.getString(cursor.getColumnIndex("albumType"));
                    musicInfo.teacherId = cursor.getLong(cursor.getColumnIndex("teacherId"));
                    // toContentValues(MusicInfo) writes isOnlyAudio as a Boolean; only the text
                    // "1" reads back as true.
                    String isOnlyAudio = cursor.getString(cursor.getColumnIndex("isOnlyAudio"));
                    musicInfo.isOnlyAudio = "1".equals(isOnlyAudio);
                    musicInfos.add(musicInfo);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            if (EmptyUtils.isNotEmpty(cursor)) {
                cursor.close();
            }
        }

        return musicInfos;
    }

    /**
     * Cursor转化为 ArrayList<UploadInfo>
     */
    public static ArrayList<UploadInfo> parseUploadInfos(Cursor cursor) {
        // Same walk, ownership and failure rules as the other two parsers, and this one has no
        // boolean or enum conversion.
        ArrayList<UploadInfo> uploadInfos = new ArrayList<>();
        try {
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    UploadInfo uploadInfo = new UploadInfo();
                    uploadInfo.setSize(cursor.getLong(cursor.getColumnIndex("size")));
                    uploadInfo.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
                    uploadInfo.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
                    uploadInfo.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
                    uploadInfo.setFileKey(cursor.getString(cursor.getColumnIndex("file_key")));
                    uploadInfo.setUploadStatus(cursor.getInt(cursor.getColumnIndex("upload_status")));
                    uploadInfo.setCurrentSize(cursor.getLong(cursor.getColumnIndex("current_size")));
                    uploadInfo.setFileType(cursor.getString(cursor.getColumnIndex("file_type")));
                    uploadInfo.setDirId(cursor.getLong(cursor.getColumnIndex("dir_id")));
                    uploadInfos.add(uploadInfo);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            if (EmptyUtils.isNotEmpty(cursor)) {
                cursor.close();
            }
        }
        return uploadInfos;
    }

    /**
     * 将Bean转成ContentValues
     */
    public static ContentValues toContentValues(VideoDownloadInfo videoDownloadInfo) {
        // The uid is read once per call and stored as text. A stored uid of 12345 becomes "12345",
        // and when the store returns the -1 default the row gets "-1".
        String uid = String.valueOf(SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L));
        ContentValues cv = new ContentValues();
        // Column names must match the ones parseVideoDownloadInfos reads; has_marked,
        // download_status and size differ from the bean's getter names.
        cv.put("albumId", videoDownloadInfo.getAlbumId());
        cv.put("albumType", videoDownloadInfo.getAlbumType());
        cv.put("albumTitle", videoDownloadInfo.getAlbumTitle());

        cv.put("groupTitle", videoDownloadInfo.getGroupTitle());
        cv.put("groupIndex", videoDownloadInfo.getGroupIndex());

        cv.put("shareUrl", videoDownloadInfo.getShareUrl());
        cv.put("shareDesc", videoDownloadInfo.getShareDesc());
        cv.put("shareTitle", videoDownloadInfo.getShareTitle());

        cv.put("id", videoDownloadInfo.getId());
        cv.put("courseIndex", videoDownloadInfo.getCourseIndex());
        cv.put("playAuth", videoDownloadInfo.getPlayAuth());
        cv.put("title", videoDownloadInfo.getTitle());

        cv.put("uid", uid);
        cv.put("videoId", videoDownloadInfo.getVideoId());
        cv.put("size", videoDownloadInfo.getFileSize());
        // Put as a Boolean, so SQLite stores 1 or 0; parseVideoDownloadInfos turns it back into a
        // boolean by comparing the text with "1".
        cv.put("has_marked", videoDownloadInfo.isHasMarked());

        cv.put("cover_url", videoDownloadInfo.getCoverUrl());
        cv.put("audio_mode_url", videoDownloadInfo.getAudioModeUrl());
        cv.put("file_path", videoDownloadInfo.getFilePath());
        cv.put("quality", videoDownloadInfo.getQuality());
        // This writes getState(), while parseVideoDownloadInfos rebuilds the state with
        // DownloadState.valueOf. A round trip therefore needs getState() to return the constant's
        // name.
        cv.put("download_status", videoDownloadInfo.getDownloadState().getState());
        cv.put("download_progress", videoDownloadInfo.getDownloadProgress());

        cv.put("download_time", videoDownloadInfo.getDownloadTime());

        return cv;
    }

    /**
     * 将Bean转成ContentValues
     */
    public static ContentValues toContentValues(MusicInfo musicInfo) {
        // Same uid tagging as the VideoDownloadInfo overload. Apart from uid, every column written
        // here is one that parseMusicInfos reads back.
        String uid = String.valueOf(SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L));
        ContentValues cv = new ContentValues();
        cv.put("albumId", musicInfo.albumId);
        cv.put("albumTitle", musicInfo.albumTitle);
        cv.put("courseId", musicInfo.courseId);
        cv.put("courseTitle", musicInfo.courseTitle);
        cv.put("cover", musicInfo.cover);
        cv.put("duration", musicInfo.duration);
        cv.put("name", musicInfo.name);
        cv.put("size", musicInfo.size);
        cv.put("url", musicInfo.url);
        cv.put("author", musicInfo.author);
        cv.put("teacherId", musicInfo.teacherId);
        // Stored as 1 or 0, matching the "1" check in parseMusicInfos.
        cv.put("isOnlyAudio", musicInfo.isOnlyAudio);
        cv.put("albumType", musicInfo.albumType);
        cv.put("uid", uid);
        return cv;
    }

    /**
     * Writes the same nine columns parseUploadInfos reads, plus uid, which no parser here reads
     * back.
     */
    public static ContentValues toContentValues(UploadInfo uploadInfo){
        String uid = String.valueOf(SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L));
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("size", uploadInfo.getSize());
        cv.put("file_path", uploadInfo.getFilePath());
        cv.put("update_time", uploadInfo.getUpdateTime());
        cv.put("file_name", uploadInfo.getFileName());
        cv.put("file_key", uploadInfo.getFileKey());
        cv.put("upload_status", uploadInfo.getUploadStatus());
        cv.put("current_size", uploadInfo.getCurrentSize());
        cv.put("file_type", uploadInfo.getFileType());
        cv.put("dir_id", uploadInfo.getDirId());
        return cv;
    }
}
