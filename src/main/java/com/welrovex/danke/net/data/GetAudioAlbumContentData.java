/*
 * Requests the contents of an audio album by id and models the reply. The reply holds album
 * details, sharing text, a marked course id and separate lists of audio and text courses. Only
 * albumId goes into the query, and the parameter map stays empty.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetAudioAlbumContentData extends BaseRequestData
{
    public long albumId;

    @Override
    public Class<?> getResponseDataClass()
    {
        return AudioAlbumContentData.class;
    }

    @Override
    public String getStringParams()
    {
        // albumId 12 gives "?albumId=12", and an id that was never set is sent as 0.
        return "?albumId=" + albumId;
    }

    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<>();
    }

    public static class AudioAlbumContentData extends BaseResponseData
    {
        public String title;
        public String coverUrl;
        public String thumbUrl;
        public String coverType;
        public long id;
        public long startDate;
        public boolean hasBought;
        public String showTip;
        public boolean showFreeTip;
        public boolean onlyAudio;

        public String shareUrl;
        public String shareTitle;
        public String shareDesc;

        /**
         * It starts at -1 rather than the long default of 0, so an instance built here reads -1
         * until a value is assigned.
         */
        public long markedCourseId=-1;
        public String audioBarTitle;
        public String textBarTitle;
        public String serviceGroupURL;
        public ArrayList<AudioCoursesBean> audioCourses;
        public ArrayList<TextCoursesBean> textCourses;

        /**
         * One audio lesson. The playable track is held in audio, and isLocked and isOrderLocked
         * are kept as two separate flags.
         */
        public static class AudioCoursesBean extends BaseResponseData
        {
            public boolean hasMarked;
            public MusicInfo audio;
            public int indexList;
            public long startDate;
            public boolean isLocked;
            public boolean isOrderLocked;
            public String title;
            public long id;
        }

        /**
         * One text lesson. pageIds uses boxed Long, so its elements can be null, and the array
         * itself stays null until it is filled.
         */
        public static class TextCoursesBean extends BaseResponseData
        {
            public long startDate;
            public boolean isLocked;
            public boolean isOrderLocked;
            public String title;
            public long id;

            public Long[] pageIds;
            public boolean hasMarked;
        }
    }
}
