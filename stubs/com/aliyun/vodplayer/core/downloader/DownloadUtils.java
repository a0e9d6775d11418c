// Stand-in for the Aliyun VOD player SDK (com.aliyun.vodplayer, not served by a registry): own code,
// written from the project's callers. The VOD service behind it is its stand-in on this machine
// (VodPlayInfo).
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
