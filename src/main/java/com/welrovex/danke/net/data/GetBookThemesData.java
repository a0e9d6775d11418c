/*
 * Fetches a list of book themes for an orderId, and the reply holds its own orderId along with a
 * list of BookTheme.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.BookTheme;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetBookThemesData extends BaseRequestData
{
    /**
     * The explicit 0 matches the long default, so with no value set the query is "?orderId=0".
     */
    public long orderId = 0L;

    @Override
    public Class<?> getResponseDataClass()
    {
        return GetBookThemesResponseData.class;
    }

    @Override
    public String getStringParams()
    {
        return "?orderId=" + orderId;
    }

    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<>();
    }

    public static class GetBookThemesResponseData extends BaseResponseData
    {
        /**
         * This is separate from the request's orderId and is filled from the reply.
         */
        public long orderId;
        public ArrayList<BookTheme> themes;
    }
}
