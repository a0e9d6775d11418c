/*
 * List entry that carries an audio course, a text course or both, plus an itemType set by the
 * caller; nothing here ties itemType to which field is filled.
 */
package com.welrovex.danke.bean;

import com.welrovex.danke.net.data.GetAudioAlbumContentData;

public class TextAudioBean {
    /**
     * 音频
     */
    public GetAudioAlbumContentData.AudioAlbumContentData.AudioCoursesBean audioCoursesBean;
    /**
     * 文字
     */
    public GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean textCoursesBean;
    /**
     * 条目类型
     */
    public int itemType;
}
