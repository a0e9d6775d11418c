/*
 * Requests the detail of a course the user created, identified by albumId, and reads the reply
 * with CreateCourseData.CreateCourseResponse.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;

import java.util.Map;

/**
 * 获取我创建的课程详情
 */

public class GetCreatedCourseData extends BaseRequestData {
    public long albumId;

    @Override
    public String getStringParams() {
        // The album id is sent under the parameter name id, so albumId 12 gives "?id=12".
        return "?id=" + albumId;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return CreateCourseData.CreateCourseResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }
}
