/*
 * Requests one page of free classes. Each FreeClassDataBean in the reply describes an album with a
 * picture, title and introduction, plus its free special items. Each of those items links an album
 * and a course to a MusicInfo audio and a start date. HomePageData.FreeBean reuses
 * FreeClassDataBean for its items.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

public class GetFreeClassListData extends BaseRequestData {
    /**
     * 页码相关
     */
    public int pageNo;
    public int pageSize = 10;

    @Override
    public Class<?> getResponseDataClass() {
        return FreeClassListData.class;
    }

    @Override
    public String getStringParams() {
        // pageSize comes before pageNo; with pageNo 3 and the default size 10 the string is
        // "?pageSize=10&pageNo=3".
        return "?pageSize=" + pageSize + "&pageNo=" + pageNo;
    }

    @Override
    public Map<String, String> getParams() {
        // Returns null instead of an empty map.
        return null;
    }

    public static class FreeClassListData extends BaseResponseData {
        public int count;

        public int pageCount;

        public ArrayList<FreeClassDataBean> data;

        public static class FreeClassDataBean extends BaseResponseData {
            public String pic;

            public String title;

            public String introduction;

            public long albumId;

            public ArrayList<FreeSpecialItemsBean> freeSpecialItems;

            public static class FreeSpecialItemsBean extends BaseResponseData {
                public long albumId;

                public String albumTitle;

                public long courseId;

                public String courseTitle;

                public MusicInfo freeSpecialAudio;

                public long startDate;
            }
        }
    }
}
