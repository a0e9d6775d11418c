/*
 * Serializable book entry with display fields, lock, new, finished and latest-marked flags, and an
 * optional MusicInfo list reached through accessors.
 */
package com.welrovex.danke.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class BookBean implements Serializable {
    public long id;
    public long startDate;
    public String coverUrl;
    public String title;
    public String subtitle;
    public String type;
    public long markedId;
    public String markedUrl;
    public boolean onlyText;
    public boolean isLocked;
    public boolean isNew;
    public boolean hasFinished;//串课是否完结
    public boolean isLatestMarked;//是否是最新打卡


    /**
     * Has no initializer, so it stays null until setMusicInfos is called; once set, MusicInfo must
     * be Serializable for this bean to serialize.
     */
    private ArrayList<MusicInfo> musicInfos;

    public ArrayList<MusicInfo> getMusicInfos() {
        return musicInfos;
    }

    public void setMusicInfos(ArrayList<MusicInfo> musicInfos) {
        this.musicInfos = musicInfos;
    }
}
