/*
 * JSON-body request carrying a course's id, fileId and title; its response type holds a single
 * long id.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class AddCourseData extends BaseJsonRequestData {
    public long id;
    public long fileId;
    public String title;

    @Override
    public Class<?> getResponseDataClass() {
        return AddCourseResponse.class;
    }

    public static class AddCourseResponse extends BaseResponseData {
        public long id;
    }
}
