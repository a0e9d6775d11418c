/*
 * Requests a page of collected items, with pageSize defaulting to 10. Each entry in the reply has
 * a type, a creation time and a content item holding ids, a title, a subtitle and a MusicInfo
 * audio track.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

public class GetCollectListData extends BaseRequestData
{
    public int pageSize = 10;
    public int pageNo;

    @Override
    public Class<?> getResponseDataClass()
    {
        return CollectListData.class;
    }

    @Override
    public String getStringParams()
    {
        // The defaults give "?pageSize=10&pageNo=0", since pageNo starts at 0 unless it is set.
        return "?pageSize=" + pageSize + "&pageNo=" + pageNo;
    }

    @Override
    public Map<String, String> getParams()
    {
        return null;
    }

    public static class CollectListData extends BaseResponseData
    {
        public int count;
        public int pageCount;
        public ArrayList<CollectDataBean> data;

        public static class CollectDataBean
        {
            public String type;
            public long createTime;
            public ContentBean item;
        }

        /**
         * One item shape holds all three ids (recId, albumId and courseId) along with a title, a
         * subtitle and an audio track.
         */
        public static class ContentBean
        {
            public long recId;
            public long albumId;
            public long courseId;
            public String title;
            public String subtitle;
            public MusicInfo audio;
        }
    }
}
