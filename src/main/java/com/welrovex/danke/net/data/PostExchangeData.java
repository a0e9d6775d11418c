/*
 * Request sending one code string. The reply is a list of packs, each wrapping a target id and
 * type around a ListBean holding price, limits, tags and validity dates.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;

public class PostExchangeData extends BaseJsonRequestData {
    public String code;

    @Override
    public Class<?> getResponseDataClass() {
        return ExchangeData.class;
    }

    public static class ExchangeData extends BaseResponseData {
        /**
         * Full entry data. Here targetId is a String, while the wrapping ListBeanPack holds
         * targetId as a long, so the two are not the same type.
         */
        public static class ListBean {
            public String type;
            public String title;
            public double price;
            public int amount;
            public int length;
            public String author;
            public String desc;
            public int limitedAmount;
            public String limitedType;
            public String limitedDesc;
            public ArrayList<String> tags;
            public boolean hasExpired;
            /**
             * expireDate and startDate are longs with no unit fixed in this class, and hasExpired
             * is its own field; nothing here derives it from the dates.
             */
            public long expireDate;
            public long startDate;
            public String targetId;
            public String targetType;
        }
        public static class ListBeanPack {
            public String type;
            public long targetId;
            public String targetType;
            public ListBean data;
        }

        public ArrayList<ListBeanPack> list;
    }

}
