/*
 * Requests the comment star summary of one course, with courseId as the only query parameter. The
 * reply is read as GetCoursesCommentData.CourseStarCommentData, a list of album comment beans.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取课程评论星级
 */

public class GetCoursesCommentStarData extends BaseRequestData {
    /**
     * 课程id
     */
    public long courseId;

    @Override
    public Class<?> getResponseDataClass() {
        return GetCoursesCommentData.CourseStarCommentData.class;
    }

    @Override
    public String getStringParams() {
        return "?courseId=" + courseId;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

}
