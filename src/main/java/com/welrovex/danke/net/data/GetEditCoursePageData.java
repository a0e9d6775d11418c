/*
 * Fetches a course's body content from the editor service by courseId, which goes only into the
 * query string. The reply holds the content string and an editTime long.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * GetEditCoursePageData
 * <p>
 * 获取课程正文内容（编辑器服务）
 */

public class GetEditCoursePageData extends BaseRequestData {

    /**
     * 课程id
     */
    public long courseId;

    @Override
    public Class<?> getResponseDataClass() {
        return EditCoursePageData.class;
    }

    @Override
    public String getStringParams() {
        return "?courseId=" + courseId;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    public static class EditCoursePageData extends BaseResponseData {

        public String content;
        public long editTime;
    }
}
