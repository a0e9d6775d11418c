// Stand-in for the Aliyun VOD player SDK (com.aliyun.vodplayer, not served by a registry): own code,
// written from the project's callers. There is no Aliyun VOD service behind it.
package com.aliyun.vodplayer.core.downloader;

import android.content.Context;

import com.aliyun.vodplayer.downloader.AliyunDownloadManager;

public final class DownloadUtils {
    private DownloadUtils() {
    }

    /** The folder the download manager saves to. */
    public static String getSaveDir(Context context) {
        return AliyunDownloadManager.saveDir(context);
    }
}
