// Stand-in for the Aliyun VOD player SDK (com.aliyun.vodplayer, not served by a registry): own code,
// written from the project's callers. The VOD service behind it is its stand-in on this machine
// (VodPlayInfo).
package com.aliyun.vodplayer.downloader;

import com.aliyun.vodplayer.media.AliyunPlayAuth;

public interface AliyunRefreshPlayAuthCallback {
    AliyunPlayAuth refreshPlayAuth(String vid, String quality, String format, String itemId, boolean isEncripted);
}
