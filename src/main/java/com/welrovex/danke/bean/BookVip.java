/*
 * Membership response: expiry date, remaining days, points, profile fields, invite banner data and
 * a list of purchasable OrderItem plans.
 */
package com.welrovex.danke.bean;

import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;

public class BookVip extends BaseResponseData {
    public long    expireDate;
    public int     leftDays;
    public int     points;
    /**
     * Boxed, so it is null rather than false when no value was set.
     */
    public Boolean hasExpired;
    public String  avatar;
    public String  nick;
    public String  tips;
    public InviteVip inviteVip;
    public ArrayList<OrderItem> items;

    public static class OrderItem extends BaseResponseData {
        /**
         * points and price stay -1 unless the response supplies them.
         */
        public int    points  = -1;
        public int    price   = -1;
        public long   id;
        public int    days;
        public String title;
        private int payType;

        /**
         * Returns a new item with this item's days, id, points, title and price and the given
         * payType; this item is left unchanged.
         */
        public OrderItem createPayItem(int payType) {
            OrderItem orderItem = new OrderItem();
            orderItem.days = days;
            orderItem.id = id;
            orderItem.points = points;
            orderItem.title = title;
            orderItem.price = price;
            orderItem.setPayType(payType);
            return orderItem;
        }

        public int getPayType() {
            return payType;
        }

        public void setPayType(int payType) {
            this.payType = payType;
        }
    }

    public static class InviteVip extends BaseResponseData {
        public String  bannerUrl;
        public String  bannerRecUrl;
        public int     days;
    }
}
