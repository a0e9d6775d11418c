/*
 * Requests the introduction of one video by videoId and reads it into VideoIntorduceResponse. The
 * reply covers title and texts, price and original price, purchase and start state, special-price
 * fields, tags, author and page items. Catalogs is a separate Serializable holder of a title,
 * total and completed counts and a start date; it does not extend BaseResponseData.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.jdxkcompoents.bean.Course;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GetVideoIntroduceData extends BaseRequestData {
    public long videoId;


    @Override
    public Class<?> getResponseDataClass() {
        return VideoIntorduceResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        // videoId is always sent, 0 if unset, while getParams is an empty map.
        return "?videoId=" + videoId;
    }

    public static class VideoIntorduceResponse extends BaseResponseData {
        public long id;
        public String title;
        public String subtitle;
        public int freeCount;
        public String coverUrl;
        public String topUrl;
        public long startDate;
        public String desc;
        public int index;
        public int price;
        public int boughtCount;
        /**
         * A boxed Boolean, so hasExpired can be null as well as true or false. Unboxing a null
         * value throws NullPointerException.
         */
        public Boolean hasExpired;
        public String type;
        public String name;
        public boolean hasBought;
        public String author;
        public long authorId;
        public int length;
        public String[] tags;
        public boolean isOffline;
        public int couponCount;
        public boolean hasStarted;
        public int originalPrice;
        public Course.PageItem[] items;
        public boolean showTimetable;
        public String shareTitle;
        public String shareDesc;
        public String serviceGroupURL;
        public boolean specialPriceCountdown;
        public long specialPriceEndTime;//特价结束时间
        public String specialPriceDesc;
        public int shareDiscount;
    }
    public static class Catalogs implements Serializable {
        public String title;
        public int totalCount;
        public int completedCount;
        public long startDate;
    }
}
