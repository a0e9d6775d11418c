/*
 * Builds a request for one category's content, picks a path variant from itemColumnType, and
 * decodes the reply as the home page's CategoriesBean.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

public class GetAllCategoryData extends BaseRequestData
{
    public long categoryId;

    public String columnType;
    public String itemColumnType;

    public GetAllCategoryData()
    {
    }

    @Override
    public Class<?> getResponseDataClass()
    {
        return GetHomePageData.HomePageData.CategoriesBean.class;
    }

    @Override
    public String getStringParams()
    {
        // A case-insensitive match picks the path: itemColumnType "Squares", categoryId 8 and
        // columnType "x" give "/square?categoryId=8&columnType=x". A null itemColumnType, or any
        // value other than the two names, takes the bare query with no path segment.
        if ("rectangles".equalsIgnoreCase(itemColumnType))
            return "/rectangle?categoryId=" + categoryId + "&columnType=" + columnType;
        else if ("squares".equalsIgnoreCase(itemColumnType))
            return "/square?categoryId=" + categoryId + "&columnType=" + columnType;
        else
            return "?categoryId=" + categoryId + "&columnType=" + columnType;
    }

    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<>();
    }
}
