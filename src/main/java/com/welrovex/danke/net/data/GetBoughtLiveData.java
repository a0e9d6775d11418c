/*
 * The same paging request as for purchased albums, but for lives. orderId and pageSize (default
 * 10) go in the query, and the reply holds counts and live entries with a start time, an end time
 * and an expired flag.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

public class GetBoughtLiveData extends BaseRequestData
{
    public long orderId;
    public int pageSize = 10;

    @Override
    public Class<?> getResponseDataClass()
    {
        return GetBoughtLiveResponse.class;
    }

    @Override
    public String getStringParams()
    {
        // orderId 40 with the default size gives "?orderId=40&pageSize=10".
        return "?orderId=" + orderId + "&pageSize=" + pageSize;
    }

    @Override
    public Map<String, String> getParams()
    {
        return null;
    }

    public static class GetBoughtLiveResponse extends BaseResponseData
    {
        public int count;
        public int pageCount;
        public ArrayList<LiveBean> data;

        /**
         * Unlike the album entry in GetBoughtData, this entry does not extend BaseResponseData.
         */
        public static class LiveBean
        {
            public String type;
            public long orderId;
            public DataBean data;

            public static class DataBean
            {
                public long liveId;
                public String title;
                public int length;
                public String coverUrl;
                /**
                 * This is a boxed Boolean, so null is possible besides true and false.
                 */
                public Boolean hasExpired;
                public long startTime;
                public long endTime;
            }
        }
    }
}
