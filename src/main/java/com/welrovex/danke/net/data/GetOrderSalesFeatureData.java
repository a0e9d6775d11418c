/*
 * Asks which sales features apply to one item, given by itemId and itemType in the query string.
 * The response groups several optional feature blocks, each its own Serializable class, plus a
 * flag for inviting friends. Any block can be absent, in which case its field stays null.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.io.Serializable;
import java.util.Map;

public class GetOrderSalesFeatureData extends BaseRequestData {

    public String itemType;
    public long itemId;

    @Override
    public Class<?> getResponseDataClass()
    {
        return OrderSalesFeatureBean.class;
    }

    @Override
    public String getStringParams()
    {
        // itemId 9 and itemType "album" give "?itemId=9&itemType=album"; itemType is appended
        // without encoding.
        return "?itemId=" + itemId+"&itemType="+itemType;
    }

    @Override
    public Map<String, String> getParams() {
        // Returns null; both values appear only in the query string.
        return null;
    }

    public static class OrderSalesFeatureBean extends BaseResponseData {
        public boolean inviteFriendToLearn;
        public ExtForm extForm;
        public Present present;
        public Homework homework;
        public Groupon groupon;
        public ShareDiscount shareDiscount;
    }

    //收集用户资料
    public static class ExtForm implements Serializable {
        public int formId;
    }

    //课程赠送
    public static class Present implements Serializable {
        public String icon;
        public String title;
        public String url;
        public boolean badge;
    }

    //作业
    public static class Homework implements Serializable {
        public boolean badge;
    }

    //拼团
    public static class Groupon implements Serializable {
        /**
         * Group-buy state kept as a string, with grouponId identifying the group.
         */
        public String status;
        public long grouponId;
        public int currentCount;
        public int totalCount;
        public long limitedTime;
        public int price; //价格
        public String tips;
        public boolean hasJoined;//这个用户是否加入过拼团
    }

    public static class ShareDiscount implements Serializable {
        /**
         * The discount value, held as an int like the prices.
         */
        public int discount;
    }
}
