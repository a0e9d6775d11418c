/*
 * Plain record for one download in progress: video and music entry fields, a selection flag, a
 * type code and the previous music download status.
 */
package com.welrovex.danke.bean;

public class DownloadingManagerBean {
    public VideoDownloadInfo videoDownloadInfo;
    public MusicInfo         musicInfo;
    public boolean           isChecked;//是否选中
    public int               downloadType;//类型
    public int lastMusicDownloadStatus;//上一次音频下载的状态
}
