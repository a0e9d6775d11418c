/*
 * Requests one page of study records and reads them into StudyRecordListData; pageSize is 10 by
 * default and pageNo is 0 until set. Each record carries a targetType, a creation time and a
 * ContentBean whose fields include ids for album, course, live, video and rec targets, plus an
 * index and audio.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

public class GetStudyRecordListData extends BaseRequestData {
    public int pageNo;
    public int pageSize = 10;

    @Override
    public Class<?> getResponseDataClass() {
        return StudyRecordListData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        // pageSize is written before pageNo, and both are always sent.
        return "?pageSize=" + pageSize + "&pageNo=" + pageNo;
    }

    public static class StudyRecordListData extends BaseResponseData {

        public int count;
        public int pageCount;
        public ArrayList<StudyRecordDataBean> data;

        public static class StudyRecordDataBean {
            /**
             * Starts true on every new record; nothing in this class changes it.
             */
            public boolean showDiv = true;//用来显示这个item使用分割线

            public String targetType;
            public ContentBean content;
            public long createTime;

            public static class ContentBean {
                public String title;
                public String smallTitle;

                public long recId;
                public String subTitle;

                public long courseId;
                public long albumId;
                public boolean book;
                public int index;
                public MusicInfo audio;

                public long liveId;

                public long videoId;
            }
        }
    }
}
