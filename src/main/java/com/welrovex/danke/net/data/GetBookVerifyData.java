/*
 * Sends a token to fetch a verification picture, and the reply holds a single pic string.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetBookVerifyData extends BaseRequestData
{
    public int pointsLeft;

    public String token;

    public long courseId;

    @Override
    public Class<?> getResponseDataClass()
    {
        return BookVerifyData.class;
    }

    @Override
    public String getStringParams()
    {
        // Only the token goes into the query, e.g. "?token=ab"; a null token appears as the text
        // null.
        return "?token=" + token;
    }

    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<>();
    }

    public static class BookVerifyData extends BaseResponseData
    {
        public String pic;
    }
}
