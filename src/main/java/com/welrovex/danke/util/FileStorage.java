/*
 * Builds File paths for the app's downloads, drafts, logs and caches. Each root is looked up
 * through the application context on every call: the external folder when there is one, else the
 * internal one. Folder getters create missing folders. File getters only build the path and never
 * create the file. It also copies an asset and picked content into files, sizes and empties the
 * cache root, and formats byte counts for display.
 */
package com.welrovex.danke.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.welrovex.danke.global.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * The app's folders and files. All lie under the app's own storage: its external files and
 * cache folders where there are such, else its internal ones.
 */
public class FileStorage {

    /** Name of the player's key file, copied from the assets to the files folder. */
    private static final String ENCRYPTED_APP_FILE = "encryptedApp.dat";

    private static Context context() {
        return MyApplication.getInstance();
    }

    private static File filesRoot() {
        // getExternalFilesDir returns null when shared storage is not available, which is when the
        // internal folder is used.
        File dir = context().getExternalFilesDir(null);
        return dir != null ? dir : context().getFilesDir();
    }

    private static File cacheRoot() {
        File dir = context().getExternalCacheDir();
        return dir != null ? dir : context().getCacheDir();
    }

    /**
     * Creates the folder and any missing parents on first use, so callers can write into it
     * directly.
     */
    private static File dir(File parent, String name) {
        File dir = new File(parent, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The last path segment of a URL, without its query. */
    private static String nameOf(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        return path == null || path.isEmpty() ? String.valueOf(url.hashCode()) : path;
    }

    /** The downloaded audio of a course. */
    public static File getUserAudioFile(String url, long courseId) {
        // The course id keeps same-named files of different courses apart: course 42 and
        // …/lesson.mp3 give audio/42_lesson.mp3.
        return new File(dir(filesRoot(), "audio"), courseId + "_" + nameOf(url));
    }

    /** The local draft of an edited page, by its id and version. */
    public static File getUserEditFile(long id, int version) {
        // Id 7, version 3 gives edit/7_3, with no extension.
        return new File(dir(filesRoot(), "edit"), id + "_" + version);
    }

    public static File getPdfFile(String url) {
        return new File(dir(filesRoot(), "pdf"), nameOf(url));
    }

    public static File getLogDir() {
        return dir(filesRoot(), "log");
    }

    public static File getSpeechDir() {
        return dir(filesRoot(), "speech");
    }

    public static File getDownloadAliVideoDir() {
        return dir(filesRoot(), "video");
    }

    public static File getEncryptedAppFile() {
        // Lies in the files root itself, not a subfolder; copyAssetToFile writes it here.
        return new File(filesRoot(), ENCRYPTED_APP_FILE);
    }

    public static String getExternalCachePath() {
        return cacheRoot().getAbsolutePath();
    }

    public static File getCompressDir() {
        return dir(cacheRoot(), "compress");
    }

    public static File getAudioCacheDir() {
        return dir(cacheRoot(), "audio");
    }

    /**
     * Same folder name as getDownloadAliVideoDir but under the cache root, so clearCache removes
     * this one and not the download folder.
     */
    public static File getAliVideoDir() {
        return dir(cacheRoot(), "video");
    }

    /** A file in the app's internal files folder. */
    public static String getInternalFilePath(String fileName) {
        // Always the internal folder, even where an external one exists.
        return new File(context().getFilesDir(), fileName).getAbsolutePath();
    }

    /** Copies the player's key file from the assets, once. */
    public static void copyAssetToFile(AssetManager assets) {
        File target = getEncryptedAppFile();
        // An existing file means the asset was copied before. On an IOException the partial file
        // is deleted, so the next call copies again.
        if (target.exists()) {
            return;
        }
        InputStream in = null;
        try {
            in = assets.open(ENCRYPTED_APP_FILE);
            copy(in, target);
        } catch (IOException e) {
            LogUtils.log("copyAssetToFile: " + e.getMessage());
            target.delete();
        } finally {
            close(in);
        }
    }

    /** The file behind a picked document; a content that has no file is copied to the cache. */
    public static File getFileFromUri(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // A file: URI is taken as its own path, without checking that it exists.
            return new File(uri.getPath());
        }
        ContentResolver resolver = context().getContentResolver();
        String name = null;
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // A readable path in the DATA column is returned as is, with no copy.
                    // Providers without that column, or with an unreadable path, fall through to
                    // the copy.
                    if (data >= 0 && cursor.getString(data) != null && new File(cursor.getString(data)).canRead()) {
                        return new File(cursor.getString(data));
                    }
                    int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (display >= 0 && cursor.getString(display) != null) {
                        // Only the last name part is kept, so a display name such as a/b.pdf
                        // becomes b.pdf and the copy stays in the picked folder. Empty, "." and
                        // ".." names are dropped.
                        name = new File(cursor.getString(display)).getName();
                        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
                            name = null;
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // Same-named picks share one file, so a later pick overwrites the earlier copy.
        File file = new File(dir(cacheRoot(), "picked"), name != null ? name : nameOf(uri.toString()));
        InputStream in = null;
        try {
            in = resolver.openInputStream(uri);
            copy(in, file);
        } catch (IOException e) {
            // The File is still returned after a failure and may be missing or only partly
            // written.
            LogUtils.log("getFileFromUri: " + e.getMessage());
        } finally {
            close(in);
        }
        return file;
    }

    public static long getFileSize(File file) {
        // A null or missing file counts as 0. A folder whose listFiles returns null also counts as
        // 0.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    public static long getAvailableExternalBytes() {
        // Measures the volume that holds the files root, which is internal storage when there is
        // no external folder.
        return new StatFs(filesRoot().getAbsolutePath()).getAvailableBytes();
    }

    public static long getTotalExternalBytes() {
        return new StatFs(filesRoot().getAbsolutePath()).getTotalBytes();
    }

    /** The size of the cache folders, for the settings row. */
    public static String getCacheSizeText() {
        return formatSizeShort(getFileSize(cacheRoot()));
    }

    public static void clearCache() {
        // Empties the cache root but keeps the root itself. Subfolders are removed and are made
        // again by dir on the next request.
        delete(cacheRoot(), false);
    }

    /**
     * Children are deleted before their folder, since File.delete fails on a folder that is not
     * empty. self = false spares the starting folder.
     */
    private static void delete(File file, boolean self) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, true);
            }
        }
        if (self) {
            file.delete();
        }
    }

    /** A size in bytes as a short text: 512B, 1.5K, 12.3M, 2.0G. */
    public static String formatSizeShort(long size) {
        // Units step at 1024 and Locale.US fixes the dot: 1023 gives 1023B, 1536 gives 1.5K,
        // 5242880 gives 5.0M.
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024L * 1024) {
            return String.format(Locale.US, "%.1fK", size / 1024f);
        }
        if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fM", size / (1024f * 1024));
        }
        return String.format(Locale.US, "%.1fG", size / (1024f * 1024 * 1024));
    }

    /**
     * Copies in 8 KB chunks and always closes the output; the input is left open for the caller.
     */
    private static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }

    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
