/*
 * Requests the detail of one album by albumId and reads it into GetVideoAudioDetailResponse. The
 * reply nests CourseGroup entries, each with its own title and start date. Each group holds
 * AudioVideoCourse entries with audio, video and lock state, plus their group and course indexes.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

public class GetVideoAudioDetailData extends BaseRequestData {
    public long albumId;

    @Override
    public String getStringParams() {
        // albumId is always sent, 0 if unset; getParams returns null, so this string is the only
        // place the id appears.
        return "?albumId=" + albumId;
    }

    public static class AudioVideoCourse extends BaseResponseData {
        public long id;
        public String title;
        public MusicInfo audio;
        public boolean hasMarked;
        public String videoId;
        /**
         * Stays -1 until set, which keeps an unset size distinct from a real size of 0.
         */
        public long videoSize = -1;
        public String shareTitle;
        public String shareDesc;
        public boolean isLocked;//是否被锁定没有权限查看了
        public int groupIndex;//组ID
        public int courseIndex;//课程ID
        public String groupTitle;//组标题
        public String playAuth;
        public ArrayList<String> playUrls;
        public long startDate;//开放时间
    }

    /**
     * The extra isExpand flag starts false for every group, and nothing in this class sets it.
     */
    public static class CourseGroup extends BaseResponseData {
        public ArrayList<AudioVideoCourse> courses;
        public String title;
        public long startDate;
        //额外字段，方便演奏折叠用
        public boolean isExpand;
    }

    public static class GetVideoAudioDetailResponse extends BaseResponseData {
        public long id;
        public String title;
        public String coverUrl;
        public String shareTitle;
        public String shareDesc;
        public String shareUrl;
        public String serviceGroupURL;
        public ArrayList<CourseGroup> groups;//课程有组的概念
        public boolean onlyVideo;//颗粒度到组，是否仅仅付费看视频
        /**
         * Compare against -1, not 0, to tell whether a marked course was given.
         */
        public long markedCourseId = -1;//默认-1
        public boolean hasBought;
        public long startDate;//开课日期
        public boolean showFreeTip;//显示免费听大文案
        public String showTip;//显示大文案的内容..
    }

    @Override
    public Class<?> getResponseDataClass() {
        return GetVideoAudioDetailResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }
}
