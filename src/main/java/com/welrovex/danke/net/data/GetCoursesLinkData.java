/*
 * Requests the chapter list of one album, with albumId as the only query parameter. The reply is a
 * CourseLinkResponseData whose list holds one CourseLinkDataBean per course.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 获取课程的章节列表 其中包含有是否锁定 和是否是收藏课
 */

public class GetCoursesLinkData extends BaseRequestData {
    /**
     * 专辑Id
     */
    public long albumId;

    @Override
    public Class<?> getResponseDataClass() {
        return CourseLinkResponseData.class;
    }

    @Override
    public String getStringParams() {
        return "?albumId=" + albumId;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    /**
     * 章节列表数据Bean
     */
    public static class CourseLinkResponseData extends BaseResponseData {
        public ArrayList<CourseLinkDataBean> list;
    }

    /**
     * 课程
     */
    public static class CourseLinkDataBean implements Serializable {
        public long id;
        public boolean hasMarked;
        public String title;
        public boolean isOrderLocked;
    }
}
