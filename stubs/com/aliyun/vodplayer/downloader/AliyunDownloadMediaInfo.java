// Stand-in for the Aliyun VOD player SDK (com.aliyun.vodplayer, not served by a registry): own code,
// written from the project's callers. The VOD service behind it is its stand-in on this machine
// (VodPlayInfo).
package com.aliyun.vodplayer.downloader;

/** One download task: a video id in one quality, with its state, its file's URL and save path. */
public class AliyunDownloadMediaInfo {
    public enum Status {
        Idle, Prepare, Wait, Start, Stop, Complete, Error
    }

    private final String vid;
    private final String quality;
    private volatile Status status = Status.Idle;
    volatile int progress;
    volatile long size;
    String savePath;
    String url;
    /** The transfer running for the task (AliyunDownloadManager), or null. */
    volatile Object run;

    AliyunDownloadMediaInfo(String vid, String quality) {
        this.vid = vid;
        this.quality = quality == null ? "" : quality;
    }

    public String getVid() {
        return vid;
    }

    public String getQuality() {
        return quality;
    }

    public Status getStatus() {
        return status;
    }

    void setStatus(Status status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public long getSize() {
        return size;
    }

    public String getSavePath() {
        return savePath;
    }
}
