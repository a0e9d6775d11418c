/*
 * Request with an empty parameter map and an empty query string, so it sends nothing of its own.
 * Its OrdersUnionResponse, shared with OrdersUnionByOrderIdData, holds an item's amount, flags,
 * album names and coupons.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class OrdersUnionData extends BaseJsonRequestData {
    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public Class<?> getResponseDataClass() {
        return OrdersUnionResponse.class;
    }

    @Override
    public String getStringParams() {
        // Returns an empty string, not null, so concatenating it adds nothing; null would add the
        // text "null".
        return "";
    }

    public static class OrdersUnionResponse extends BaseResponseData {
        public long id;
        public int amount;
        public boolean isFree;
        public String title;
        public String author;
        public int albumCount;
        public String[] albumNames;
        public boolean isPresent;
        /**
         * Coupons arrive in two arrays, available and unavailable, both using the coupon type from
         * GetCouponsData.
         */
        public GetCouponsData.GetCouponsResponse.Coupon[] availableCoupons;
        public GetCouponsData.GetCouponsResponse.Coupon[] unavailableCoupons;
        public String itemType;
        public long itemId;
    }
}
