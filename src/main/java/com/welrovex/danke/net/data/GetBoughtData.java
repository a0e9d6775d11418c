/*
 * Requests a page of purchased items by orderId, with a page size that defaults to 10. The paged
 * reply holds a count, a page count and entries, and each entry pairs a type and orderId with
 * album details.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

public class GetBoughtData extends BaseRequestData
{
    public long orderId;
    public int pageSize = 10;

    @Override
    public Class<?> getResponseDataClass()
    {
        return GetBoughtResponse.class;
    }

    @Override
    public String getStringParams()
    {
        // With the default values the query is "?orderId=0&pageSize=10".
        return "?orderId=" + orderId + "&pageSize=" + pageSize;
    }

    @Override
    public Map<String, String> getParams()
    {
        return null;
    }

    public static class GetBoughtResponse extends BaseResponseData
    {
        public int count;
        public int pageCount;
        public ArrayList<Album> data;

        /**
         * It extends BaseResponseData even though it sits inside a list, and its own data field
         * holds the album details.
         */
        public static class Album extends BaseResponseData
        {
            public String type;
            public long orderId;
            public DataBean data;

            public static class DataBean
            {
                public long albumId;
                public String title;
                public int length;
                public int index;
                public boolean isLatest;
                public String coverUrl;
                public String latestUpdateDesc;
                public String latestMarkedDesc;
                /**
                 * It starts at -1 rather than the int default of 0 when the object is built here.
                 */
                public int current = -1;
                /**
                 * This is a boxed Boolean, so it can hold null as well as true or false.
                 */
                public Boolean hasExpired;
                public long videoId;
                public long startDate;
            }
        }
    }
}
