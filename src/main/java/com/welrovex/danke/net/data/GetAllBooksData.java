/*
 * Requests every book with no parameters and reads the reply as a list of BookBean items in the
 * nested response type.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.BookBean;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetAllBooksData extends BaseRequestData
{
    /**
     * The constructor is empty because the request has no fields to set.
     */
    public GetAllBooksData()
    {
    }

    @Override
    public Class<?> getResponseDataClass()
    {
        return GetAllBookResponseData.class;
    }

    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<>();
    }

    @Override
    public String getStringParams()
    {
        // The suffix and the parameter map are both empty, so nothing changes from one request to
        // the next.
        return "";
    }

    public static class GetAllBookResponseData extends BaseResponseData
    {
        public ArrayList<BookBean> items;
    }
}
