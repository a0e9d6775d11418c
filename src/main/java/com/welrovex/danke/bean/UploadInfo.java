/*
 * Tracks one file upload through plain accessors: its name, path, type, target directory, server
 * key, status code, byte counts and times. Speed measurement goes through one DownloadSpeedMonitor
 * per instance. Call startUpload once, then updateProgress as the upload advances, then endUpload,
 * and read getUploadSpeed at any point for the monitor's current figure.
 */
package com.welrovex.danke.bean;

import com.liulishuo.filedownloader.DownloadSpeedMonitor;

public class UploadInfo {
    /**
     * size is the whole file and currentSize is the amount sent so far. They are set separately,
     * and nothing here keeps currentSize at or below size.
     */
    private long size;
    /**
     * 文件名
     */
    private String fileName;
    private String filePath;
    /**
     * 更新时间
     */
    private long updateTime;
    /**
     * 服务器返回的文件key
     */
    private String fileKey;
    /**
     * 上传状态
     */
    private int uploadStatus;
    /**
     * 上传的文件当前size
     */
    private long currentSize;

    private long lastUpdateTime;

    private String fileType;

    //上传文件的目录
    private long dirId;

    /**
     * 标题类型
     */
    private int titleType = -1;
    /**
     * 上传速度
     */
    private DownloadSpeedMonitor speedMonitor = new DownloadSpeedMonitor();

    /**
     * Leaves titleType at its -1 default and every other field at its Java default.
     */
    public UploadInfo() {
    }

    /**
     * Sets only titleType. The monitor still comes from its field initializer, so the speed
     * methods work with either constructor.
     */
    public UploadInfo(int titleType) {
        this.titleType = titleType;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setDirId(long dirId) {
        this.dirId = dirId;
    }

    public long getDirId() {
        return this.dirId;
    }

    public void setTitleType(int titleType) {
        this.titleType = titleType;
    }

    public int getTitleType() {
        return titleType;
    }


    /**
     * Passes the value straight to the monitor's start. Call it first so later updates are
     * measured against this starting value.
     */
    public void startUpload(long startTime) {
        speedMonitor.start(startTime);
    }

    public void updateProgress(long offset) {
        speedMonitor.update(offset);
    }

    public void endUpload(long endUpload) {
        speedMonitor.end(endUpload);
    }

    /**
     * Returns the speed the monitor derived from the values passed to start, update and end, or 0
     * if the monitor is absent.
     */
    public int getUploadSpeed() {
        if (speedMonitor == null) {
            return 0;
        }
        return speedMonitor.getSpeed();
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }
}
