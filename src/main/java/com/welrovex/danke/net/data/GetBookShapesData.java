/*
 * Requests the book shapes with no parameters. Each shape in the reply is a BookIndexModuleData
 * from GetColumnDetailData, holding a title, tips, VIP info and items.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetBookShapesData extends BaseRequestData
{
    @Override
    public Class<?> getResponseDataClass()
    {
        return GetBookShapesResponseData.class;
    }

    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<>();
    }

    @Override
    public String getStringParams()
    {
        // The suffix is empty, so nothing in the request changes between calls.
        return "";
    }

    public static class GetBookShapesResponseData extends BaseResponseData
    {
        public ArrayList<GetColumnDetailData.BookIndexModuleData> shapes;
    }
}
