// Stand-in for the Aliyun VOD player SDK (com.aliyun.vodplayer, not served by a registry): own code,
// written from the project's callers. The VOD service behind it is its stand-in on this machine
// (VodPlayInfo).
package com.aliyun.vodplayer.downloader;

public class AliyunDownloadConfig {
    String secretImagePath;
    String downloadDir;
    int maxNums = 1;

    public void setSecretImagePath(String path) {
        this.secretImagePath = path;
    }

    public void setDownloadDir(String dir) {
        this.downloadDir = dir;
    }

    public void setMaxNums(int maxNums) {
        this.maxNums = maxNums;
    }
}
