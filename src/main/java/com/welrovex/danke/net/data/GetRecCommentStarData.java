/*
 * Fetches star comment data for one recommendation id, reusing the course star comment response
 * type from GetCoursesCommentData.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

public class GetRecCommentStarData extends BaseRequestData {

    public long recId;

    @Override
    public Class<?> getResponseDataClass()
    {
        return GetCoursesCommentData.CourseStarCommentData.class;
    }

    @Override
    public String getStringParams()
    {
        // recId 6 gives "?recId=6".
        return "?recId=" + recId;
    }

    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<String, String>();
    }
}
