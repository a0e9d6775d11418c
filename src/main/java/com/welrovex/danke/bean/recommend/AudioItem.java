/*
 * Recommendation entry for an audio clip. createMusicInfo copies the clip's fields into a new
 * MusicInfo tagged with album type "RECOMMEND", keeps it as the current musicInfo and returns it.
 */
package com.welrovex.danke.bean.recommend;

import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;

public class AudioItem extends BaseItem {
    public String url;
    public String cover_url;
    public String title;
    public int duration;
    public int size;

    private MusicInfo musicInfo;

    public MusicInfo getMusicInfo() {
        return musicInfo;
    }

    public void setMusicInfo(MusicInfo musicInfo) {
        this.musicInfo = musicInfo;
    }

    public MusicInfo createMusicInfo(long albumId, String albumTitle) {
        MusicInfo info = new MusicInfo();
        info.albumId = albumId;
        info.albumTitle = albumTitle;
        info.albumType = "RECOMMEND";
        info.url = url;
        info.cover = cover_url;
        info.name = title;
        info.duration = duration;
        info.size = size;
        // The id is derived from the url's hash, so two items with the same url get the same id;
        // an empty url gives 0.
        info.courseId = EmptyUtils.isEmpty(url) ? 0 : Math.abs(url.hashCode());
        this.musicInfo = info;
        return this.musicInfo;
    }
}
