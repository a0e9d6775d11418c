/*
 * Lists created courses, optionally filtered by type. Each entry reuses
 * CreateCourseData.CreateCourseResponse.
 */
package com.welrovex.danke.net.data;

import android.text.TextUtils;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

public class GetMyCreatedCoursesData extends BaseRequestData {

    public static class MyCreatedCoursesResponse extends BaseResponseData {
        public ArrayList<CreateCourseData.CreateCourseResponse> list;
    }

    public String type;

    @Override
    public String getStringParams() {
        // A null or empty type returns "" with no query at all; type "live" gives "?type=live".
        if (TextUtils.isEmpty(type)) {
            return "";
        } else {
            return "?type=" + type;
        }
    }

    @Override
    public Class<?> getResponseDataClass() {
        return MyCreatedCoursesResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        // Returns null rather than a map, so type appears only in the query string.
        return null;
    }
}
