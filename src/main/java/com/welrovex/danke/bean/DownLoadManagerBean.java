/*
 * Groups the downloaded videos and audio of one album, with selection state and album details.
 * totalSize adds up the file sizes, and generateCacheCount builds the cached-count label and the
 * tab type from the two lists.
 */
package com.welrovex.danke.bean;

import com.welrovex.jdxkcompoents.utils.EmptyUtils;

import java.util.ArrayList;

public class DownLoadManagerBean {

    public ArrayList<VideoDownloadInfo> videoDownloadInfos = new ArrayList<>();
    public ArrayList<MusicInfo>         musicInfos = new ArrayList<>();
    public String          cacheCount;
    public boolean         isChecked;
    public long            size;
    public String          albumType;
    public String          tabType;
    public String          albumTitle;
    public long            albumId;
    public String          albumCover;
    public long            startDownloadTime;

    /**
     * Adds to the current size instead of resetting it: starting from 0, audio sizes 10 and 20
     * plus one video of 30 give 60, and a second call gives 120.
     */
    public void totalSize() {

        if(EmptyUtils.isNotEmpty(musicInfos)) {
            for(int i = 0; i < musicInfos.size(); i++) {
                MusicInfo info = musicInfos.get(i);
                this.size += info.size;
            }
        }

        if(EmptyUtils.isNotEmpty(videoDownloadInfos)) {
            for(int i = 0; i < videoDownloadInfos.size(); i++) {
                VideoDownloadInfo info = videoDownloadInfos.get(i);
                this.size += info.getFileSize();
            }
        }
    }

    /**
     * Chooses by which lists have entries: 2 videos and 3 audio give "已缓存视频2节 | 音频3节" with "ALL";
     * audio only gives "AUDIO" and video only gives "VIDEO". When both lists are empty, cacheCount
     * and tabType keep their old values.
     */
    public void generateCacheCount() {
        if(EmptyUtils.isNotEmpty(musicInfos) && EmptyUtils.isNotEmpty(videoDownloadInfos)) {
            cacheCount = "已缓存视频"+videoDownloadInfos.size()+"节 | 音频"+musicInfos.size()+"节";
            this.tabType = "ALL";
        }else if(EmptyUtils.isNotEmpty(musicInfos)) {
            cacheCount = "已缓存音频"+musicInfos.size()+"节";
            this.tabType = "AUDIO";
        }else if(EmptyUtils.isNotEmpty(videoDownloadInfos)) {
            cacheCount = "已缓存视频"+videoDownloadInfos.size()+"节";
            this.tabType = "VIDEO";
        }
    }
}
