/*
 * Requests a book album's contents by id. The reply holds an id, a title, VIP info, a background
 * image and a list of items typed as the home page's BookBeanItem.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.BookVip;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

public class GetBookContentData extends BaseRequestData
{
    public long albumId;

    @Override
    public Class<?> getResponseDataClass()
    {
        return GetBookContentResponse.class;
    }

    @Override
    public String getStringParams()
    {
        // For example, albumId 30 gives "?albumId=30".
        return "?albumId=" + albumId;
    }

    @Override
    public Map<String, String> getParams()
    {
        // This returns null rather than an empty map, so a caller reading parameters here gets no
        // map at all.
        return null;
    }

    public static class GetBookContentResponse extends BaseResponseData
    {
        public long id;
        public String title;
        public BookVip vip;
        public String backgroundUrl;
        public ArrayList<GetHomePageData.HomePageData.BookBean.BookBeanItem> list;
    }
}
