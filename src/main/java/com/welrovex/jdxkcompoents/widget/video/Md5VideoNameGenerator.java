/*
 * Builds video cache file names from the URL's MD5 hash plus a short extension taken from the
 * URL's end.
 */
package com.welrovex.jdxkcompoents.widget.video;

import android.text.TextUtils;

import com.danikula.videocache.file.FileNameGenerator;
import com.welrovex.jdxkcompoents.utils.Util;

public class Md5VideoNameGenerator implements FileNameGenerator {
    private static final int MAX_EXTENSION_LENGTH = 4;

    public Md5VideoNameGenerator() {
    }

    @Override
    public String generate(String url) {
        String extension = this.getExtension(url);
        String fileName = Util.getMD5(url);
        return !TextUtils.isEmpty(extension) ? fileName + "." + extension : fileName;
    }

    private String getExtension(String url) {
        int dotIndex = url.lastIndexOf(46);
        int slashIndex = url.lastIndexOf(47);
        // The extension is kept only if the last '.' (char 46) comes after the last '/' (char 47)
        // with at most four characters after it: "v/a.mp4" gives "mp4", "v/a.mpeg4" gives "".
        return dotIndex != -1 && dotIndex > slashIndex && dotIndex + 2 + 4 > url.length() ? url.substring(dotIndex + 1, url.length()) : "";
    }
}
