/*
 * Requests the full list of book ids with no parameters, and the nested response carries them as a
 * list of Integer.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetAllBookIdsData extends BaseRequestData
{
    @Override
    public Class<?> getResponseDataClass()
    {
        return GetAllBookIdsResponseData.class;
    }

    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<>();
    }

    @Override
    public String getStringParams()
    {
        // There is no query suffix, so the request is the same on every call.
        return "";
    }

    public static class GetAllBookIdsResponseData extends BaseResponseData
    {
        /**
         * The elements are boxed Integer, so the list can hold null entries.
         */
        public ArrayList<Integer> list;
    }
}
