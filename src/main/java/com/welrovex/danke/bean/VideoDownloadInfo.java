/*
 * Holds everything about one course kept for offline playback: album and course identity, playback
 * auth and quality, share text, cover and audio addresses, file path and size, download state,
 * progress and a speed monitor. Two static factories build an instance from two different course
 * and album shapes. They leave state, progress, file path and download time unset for later
 * setters. The state predicates group DownloadState values so callers can ask whether an entry is
 * active, waiting, paused or still in the download list.
 */
package com.welrovex.danke.bean;

import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;
import com.welrovex.danke.global.StudyDownloadDialog;
import com.welrovex.danke.global.VideoDownloadDialog;
import com.welrovex.danke.net.data.GetVideoAudioDetailData;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.util.CommonUtils;
import com.liulishuo.filedownloader.DownloadSpeedMonitor;

import java.io.Serializable;

public class VideoDownloadInfo implements Serializable {
    // 主题ID
    private long albumId;
    private String albumTitle;
    // 类型
    private int albumType;
    // 课程ID
    private long id;
    private String title;
    private String videoId;
    // 播放凭证
    private String playAuth;
    // 课程序号
    private int courseIndex;
    // 是否被选中
    private boolean isChecked;

    /**
     * Starts at 0 until a factory copies videoSize or a caller sets it.
     */
    private long fileSize = 0;

    // 清晰度
    private String quality;

    // 下载状态
    private DownloadState downloadState;
    // 下载进度
    private int downloadProgress;

    // 是否已标注
    private boolean hasMarked;

    // 课程封面
    private String coverUrl;

    // 音频模式下载地址
    private String audioModeUrl;

    // 文件缓存路径
    private String filePath;

    /**
     * Each factory gives its instance its own new monitor. An instance from the no-argument
     * constructor has none until setDownloadSpeedMonitor is called.
     */
    private DownloadSpeedMonitor downloadSpeedMonitor;
    // 课程下载时间
    private long downloadTime;
    // 主题分享信息
    private String shareUrl;
    private String shareTitle;
    private String shareDesc;

    private String groupTitle;
    private int groupIndex;

    //阿里下载内容
    private AliyunDownloadMediaInfo aliyunDownloadMediaInfo;

    /**
     * Builds an entry from a video-detail course plus dialog album info. The cover comes from the
     * album's top url and shareUrl from its cover url. CommonUtils.findMp3Url picks the audio
     * address from the course's play urls. groupTitle and groupIndex stay unset, and downloadState
     * is not set, so it starts as Java null.
     */
    public static VideoDownloadInfo createDownloadInfo(GetVideoDetailData.VideoDetail.ListBean courseInfo, VideoDownloadDialog.VideoInfo albumInfo, String quality){
        VideoDownloadInfo downloadInfo = new VideoDownloadInfo();
        // 设置主体特定信息
        downloadInfo.setAlbumId(albumInfo.getId());
        downloadInfo.setId(courseInfo.id);
        downloadInfo.setAlbumTitle(albumInfo.getTitle());
        downloadInfo.setAlbumType(albumInfo.getType());
        downloadInfo.setShareDesc(albumInfo.getShareDesc());
        downloadInfo.setShareTitle(albumInfo.getShareTitle());
        downloadInfo.setCourseIndex(courseInfo.courseIndex);

        // 设置课程特定信息
        downloadInfo.setTitle(courseInfo.title);
        // videoId, playAuth and quality are copied as given, with no check that they are
        // non-empty.
        downloadInfo.setVideoId(courseInfo.videoId);
        downloadInfo.setPlayAuth(courseInfo.playAuth);
        downloadInfo.setQuality(quality);
        downloadInfo.setHasMarked(courseInfo.hasMarked);
        // 设置封面
        downloadInfo.setCoverUrl(albumInfo.getTopUrl());
        // 设置音频下载地址
        downloadInfo.setAudioModeUrl(CommonUtils.findMp3Url(courseInfo.playUrls));

        // 设置文件大小
        downloadInfo.setFileSize(courseInfo.videoSize);
        // 设置分享地址
        downloadInfo.setShareUrl(albumInfo.getCoverUrl());
        // A fresh monitor per entry keeps the speeds of different downloads from mixing.
        DownloadSpeedMonitor downloadSpeedMonitor = new DownloadSpeedMonitor();
        downloadInfo.setDownloadSpeedMonitor(downloadSpeedMonitor);

        return downloadInfo;
    }

    /**
     * Builds an entry from an audio-video course plus course share info. Unlike the other factory,
     * it fills groupTitle and groupIndex and takes shareUrl and the cover straight from the share
     * info. It sets the audio address only when courseInfo.audio exists, leaving it null
     * otherwise, and downloadState again starts as Java null.
     */
    public static VideoDownloadInfo createDownloadInfo(GetVideoAudioDetailData.AudioVideoCourse courseInfo, StudyDownloadDialog.CourseShareInfo albumInfo, String quality){
        VideoDownloadInfo downloadInfo = new VideoDownloadInfo();
        // 设置主体特定信息
        downloadInfo.setAlbumId(albumInfo.getId());
        downloadInfo.setAlbumTitle(albumInfo.getTitle());
        downloadInfo.setAlbumType(albumInfo.getType());
        downloadInfo.setId(courseInfo.id);

        // 设置课程特定信息
        downloadInfo.setTitle(courseInfo.title);
        downloadInfo.setVideoId(courseInfo.videoId);
        downloadInfo.setPlayAuth(courseInfo.playAuth);
        downloadInfo.setGroupTitle(courseInfo.groupTitle);
        downloadInfo.setGroupIndex(courseInfo.groupIndex);
        downloadInfo.setCourseIndex(courseInfo.courseIndex);
        downloadInfo.setShareTitle(albumInfo.getShareTitle());
        downloadInfo.setShareDesc(albumInfo.getShareDesc());
        downloadInfo.setShareUrl(albumInfo.getShareUrl());
        downloadInfo.setQuality(quality);
        downloadInfo.setHasMarked(courseInfo.hasMarked);
        // 设置文件大小
        downloadInfo.setFileSize(courseInfo.videoSize);
        // 设置音频下载地址
        if(courseInfo.audio != null){
            // Reached only when the audio object exists, so a course without audio does not throw
            // here.
            downloadInfo.setAudioModeUrl(courseInfo.audio.url);
        }
        // 设置封面
        downloadInfo.setCoverUrl(albumInfo.getCoverUrl());
        // 下载测速
        DownloadSpeedMonitor downloadSpeedMonitor = new DownloadSpeedMonitor();
        downloadInfo.setDownloadSpeedMonitor(downloadSpeedMonitor);

        return downloadInfo;
    }

    public int getAlbumType() {
        return albumType;
    }

    public void setAlbumType(int albumType) {
        this.albumType = albumType;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public String getShareDesc() {
        return shareDesc;
    }

    public void setShareDesc(String shareDesc) {
        this.shareDesc = shareDesc;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getPlayAuth() {
        return playAuth;
    }

    public void setPlayAuth(String playAuth) {
        this.playAuth = playAuth;
    }

    public int getCourseIndex() {
        return courseIndex;
    }

    public void setCourseIndex(int courseIndex) {
        this.courseIndex = courseIndex;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    /**
     * Stored as given, with no range check.
     */
    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public boolean isHasMarked() {
        return hasMarked;
    }

    public void setHasMarked(boolean hasMarked) {
        this.hasMarked = hasMarked;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getAudioModeUrl() {
        return audioModeUrl;
    }

    public void setAudioModeUrl(String audioModeUrl) {
        this.audioModeUrl = audioModeUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public DownloadSpeedMonitor getDownloadSpeedMonitor() {
        return downloadSpeedMonitor;
    }

    public void setDownloadSpeedMonitor(DownloadSpeedMonitor downloadSpeedMonitor) {
        this.downloadSpeedMonitor = downloadSpeedMonitor;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    /**
     * True for the four states where work is pending or running: REQUESTING_AUTH, PREPARING,
     * DOWNLOADING and WAITING. PAUSED, FAILED, COMPLETED, NULL and a Java null state give false.
     */
    public boolean isDownloading(){
        return downloadState == DownloadState.REQUESTING_AUTH || downloadState == DownloadState.PREPARING || downloadState == DownloadState.DOWNLOADING || downloadState == DownloadState.WAITING;
    }

    /**
     * Only the PAUSED constant counts, and a Java null state gives false.
     */
    public boolean isPaused(){
        return downloadState == DownloadState.PAUSED;
    }

    /**
     * True for every state except COMPLETED, FAILED and the NULL constant, so PAUSED and all four
     * active states count. A Java null state is not the NULL constant and passes all three
     * inequality checks, so an entry straight from a factory returns true here.
     */
    public boolean isInDownloadingList(){
        return downloadState != DownloadState.COMPLETED && downloadState != DownloadState.NULL && downloadState != DownloadState.FAILED;
    }


    /**
     * The same set as isDownloading minus DOWNLOADING, so it picks entries that are queued or
     * still being prepared but not yet transferring. For example, PREPARING gives true here and in
     * isDownloading, while DOWNLOADING gives true only in isDownloading.
     */
    public boolean isDownloadWaiting(){
        return downloadState == DownloadState.REQUESTING_AUTH || downloadState == DownloadState.PREPARING || downloadState == DownloadState.WAITING;
    }

    public AliyunDownloadMediaInfo getAliyunDownloadMediaInfo() {
        return aliyunDownloadMediaInfo;
    }

    /**
     * Stores the reference as given; nothing here copies it or checks it against videoId or
     * quality.
     */
    public void setAliyunDownloadMediaInfo(AliyunDownloadMediaInfo aliyunDownloadMediaInfo) {
        this.aliyunDownloadMediaInfo = aliyunDownloadMediaInfo;
    }

    /**
     * Download lifecycle values. NULL is a real constant for an entry never downloaded, distinct
     * from a field holding Java null.
     */
    public enum DownloadState{
        REQUESTING_AUTH("REQUESTING_AUTH"),// 正在请求鉴权
        PREPARING("PREPARING"),// 正在准备
        DOWNLOADING("DOWNLOADING"),// 正在下载
        FAILED("FAILED"),// 下载失败
        COMPLETED("COMPLETED"),// 下载完成
        WAITING("WAITING"),// 排队
        PAUSED("PAUSED"),// 下载暂停
        NULL("NULL");// 未知状态（未下载）

        /**
         * Each label repeats its constant's name, so getState returns the same text as name().
         */
        String state;

        private DownloadState(String state) {
            this.state = state;
        }

        public String getState() {
            return state;
        }
    }

}
