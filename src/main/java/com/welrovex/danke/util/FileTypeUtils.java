/*
 * Maps a file name to one of four type words through the platform's MIME table. The part after the
 * last dot is lower-cased and looked up, and the MIME prefix image/, audio/ or video/ chooses the
 * word.
 */
package com.welrovex.danke.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/** The cloud drive's type of a file, from its name: IMAGE, AUDIO, VIDEO or UNKNOWN. */
public class FileTypeUtils {

    public static String getFileType(String path) {
        int dot = path.lastIndexOf('.');
        // No dot or a trailing dot gives UNKNOWN. photo.JPG becomes jpg and then IMAGE.
        if (dot < 0 || dot == path.length() - 1) {
            return "UNKNOWN";
        }
        String extension = path.substring(dot + 1).toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mime == null) {
            return "UNKNOWN";
        }
        if (mime.startsWith("image/")) {
            return "IMAGE";
        }
        if (mime.startsWith("audio/")) {
            return "AUDIO";
        }
        if (mime.startsWith("video/")) {
            return "VIDEO";
        }
        return "UNKNOWN";
    }
}
