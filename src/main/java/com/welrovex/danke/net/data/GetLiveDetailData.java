/*
 * Requests the details of one live course by id. It sends liveId as the only query parameter and
 * returns an empty parameter map. LiveDetail is named as the response type; it bundles pricing,
 * sharing and purchase fields with the session list. Each session is a LiveItem, which can be
 * serialized so it can be passed along.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.jdxkcompoents.bean.Course;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GetLiveDetailData extends BaseRequestData {

    public long liveId;

    @Override
    public Class<?> getResponseDataClass()
    {
        return LiveDetail.class;
    }

    @Override
    public String getStringParams()
    {
        // Builds the query from liveId alone: liveId 42 gives "?liveId=42", and the default 0
        // gives "?liveId=0".
        return "?liveId=" + liveId;
    }

    @Override
    public Map<String, String> getParams()
    {
        // A new empty map on each call, so no extra parameters are returned here.
        return new HashMap<String, String>();
    }

    public static class LiveDetail extends BaseResponseData {
        public long id;

        public int channel;
        public String title;
        /**
         * Sessions of this live, each with its own start and end time.
         */
        public LiveItem[] list;
        public int price;
        public int originalPrice;
        public int shareDiscount;
        public String shareDesc;
        public String coverUrl;

        public long authorId;

        public Course.PageItem[] items;
        public boolean isOffline;
        public String topUrl;
        public int couponCount;

        public int boughtCount;
        public boolean hasBought;

        public String shareTitle;
        public String specialPriceDesc;
        public long specialPriceEndTime;

        public boolean specialPriceCountdown;
        public String serviceGroupURL;
    }

    public static class LiveItem implements Serializable {
        public String title;
        public String desc;
        public long startTime;
        public long endTime;
        public boolean hasMarked;
        public boolean enableReplay;
    }
}
