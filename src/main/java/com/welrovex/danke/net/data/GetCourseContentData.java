/*
 * Requests the detail of one course by id. courseId goes into the query string, and the
 * form-parameter map is left empty. The reply is read as CourseContentData, which carries only the
 * course's audio as a MusicInfo.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取课程详情
 */

public class GetCourseContentData extends BaseRequestData {
    /**
     * 课程id
     */
    public long courseId;

    @Override
    public Class<?> getResponseDataClass() {
        return CourseContentData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        return "?courseId=" + courseId;
    }

    public static class CourseContentData extends BaseResponseData {
        public MusicInfo audio;
    }
}
