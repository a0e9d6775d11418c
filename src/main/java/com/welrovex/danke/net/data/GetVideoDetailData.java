/*
 * Requests the detail of a video by videoId and reads it into VideoDetail, which carries price,
 * purchase and marking state and a list of ListBean courses. A ListBean can be turned into
 * pure-audio form: generateMusicInfo builds a MusicInfo from the bean and its parent VideoDetail.
 * It also replaces the bean's id with a course id hashed from videoId and title, so the bean and
 * its MusicInfo share one id. clone gives a shallow copy of a bean.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetVideoDetailData extends BaseRequestData {
    public long videoId;


    @Override
    public Class<?> getResponseDataClass() {
        return VideoDetail.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        return "?videoId=" + videoId;
    }

    public static class VideoDetail extends BaseResponseData {

        public long id;
        public long startDate;
        public String title;
        public String coverUrl;
        public String topUrl;
        public String serviceGroupURL;
        public String shareTitle;
        public String shareDesc;
        public int price;
        public int originalPrice;
        public int boughtCount;
        public int couponCount;
        public boolean hasBought;
        public long markedCourseId;
        /**
         * Starts at -1, while markedCourseId starts at 0, so each has its own unset value.
         */
        public int markedIndex = -1;
        public int channel;

        public Course.PageItem[] items;
        public int shareDiscount;
        public boolean isOffline;
        public String audioCoverUrl;
        public long authorId;
        public ArrayList<ListBean> list;



        public static class ListBean extends BaseResponseData implements Cloneable {

            public ArrayList<GetLiveAddressData.LiveAddressResponse.LiveAdsResponse> ads;
            public long id;
            public String desc;
            public String targetUrl;
            public ArrayList<String> playUrls;
            public String playAuth;
            public long audioCourseId;
            public String audioLaoYualbumTitle;
            public String audioLaoYucourseTitle;
            public long lastOptime;
            public String lastOpType;
            public long lastOpId;
            public String lastOpTitle;
            public String lastOpCover;
            public String lastOpSubTitle;
            public String title;
            public int duration;
            public String shareTitle;
            public String shareDesc;
            public String audioLaoYuUrl;
            public String videoId;
            public ArrayList<String> ppt;
            /**
             * Starts at -1, keeping an unset size distinct from 0.
             */
            public long videoSize = -1;
            public boolean hasMarked;
            public int groupIndex;//组ID
            public int courseIndex;//课程ID
            public String groupTitle;//组标题

            public boolean isFreeIndex;
            public boolean isOrderLocked;//目录是否应该有锁需要导流到分销
            public boolean isPlayUrlMode;//是走的手牵手通过接口拿到真实链接的方式
            public boolean isAudioPlayMode;//是纯音频模式么
            public MusicInfo audio;//播放纯音频模式用的holder对象
            /**
             * Falls back to videoId as text when EmptyUtils reports audioLaoYuUrl empty. A null
             * videoId then yields "null".
             */
            public String getAudioLaoYuUrl() {
                if (EmptyUtils.isEmpty(audioLaoYuUrl)) {
                    return String.valueOf(videoId);
                } else {
                    return audioLaoYuUrl;
                }
            }

            /**
             * Joins videoId and title, lowercases the result and takes the absolute hash, so the
             * id ignores letter case. Example: videoId "A" and title "b" join to "ab", whose hash
             * is 97*31+98 = 3105. A null argument joins as "null".
             */
            public static int getVideoCourseId(String videoId, String title){
                return Math.abs((videoId+title).toLowerCase().hashCode());
            }

            /**
             * 组装一下纯音频模式的holder用的音频对象..
             * @param videoDetail
             */
            public void generateMusicInfo(VideoDetail videoDetail) {
                // Needs videoId, title, duration and playUrls filled in first, because each is
                // hashed or copied here; videoDetail must be non-null.
                MusicInfo musicInfo = new MusicInfo();
                musicInfo.isOnlyAudio = true;
                musicInfo.albumId = videoDetail.id;
                musicInfo.albumTitle = videoDetail.title;
                musicInfo.albumType = "VIDEO";
                musicInfo.author = String.valueOf(videoDetail.authorId);
                // The course id is computed before id is overwritten, and id then takes the same
                // value, so the bean and its MusicInfo carry the same id after this call.
                musicInfo.courseId = getVideoCourseId(videoId, title);
                id = musicInfo.courseId;
                musicInfo.courseTitle = title;
                musicInfo.cover = videoDetail.audioCoverUrl;
                musicInfo.name = title;
                musicInfo.duration = duration;
                musicInfo.url = CommonUtils.findMp3Url(playUrls);
                audio = musicInfo;
            }

            @Override
            public Object clone() {
                // Object.clone copies fields one for one, so the copy shares the ads, playUrls and
                // ppt lists and the audio object with the original.
                ListBean o = null;
                try {
                    o = (ListBean) super.clone();
                } catch (CloneNotSupportedException e) {
                    // If super.clone throws, the exception is logged and null is returned.
                    ErrorLogger.log(e);
                }
                return o;
            }
        }
    }
}
