/*
 * Requests a page of coupons filtered by expiry and models the paged reply of Coupon entries.
 * Unlike most requests here, it extends BaseJsonRequestData and overrides only the response class
 * and the query suffix.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

import java.io.Serializable;
import java.util.ArrayList;

public class GetCouponsData extends BaseJsonRequestData
{
    public boolean isExpired;//是否过期
    public int pageNo;
    public int pageSize;

    @Override
    public Class<?> getResponseDataClass()
    {
        return GetCouponsResponse.class;
    }

    @Override
    public String getStringParams()
    {
        // Only isExpired and pageNo go into the query, so isExpired false with pageNo 2 gives
        // "?isExpired=false&pageNo=2".
        return "?isExpired=" + isExpired + "&pageNo=" + pageNo;
    }

    public static class GetCouponsResponse extends BaseResponseData
    {
        public int count;//总条数
        public int pageCount;//page数量
        public ArrayList<Coupon> data;

        public static class Coupon implements Serializable
        {
            public long unlockTime;// 解锁时间
            public long id;// 优惠券id
            public long expireDate;// 过期时间
            public String type;// 优惠券类型
            public String targetType;// 优惠券的使用范围
            public long targetId;// 使用范围对应的id
            public String unlockTip;// 失效提示
            public String limitedDesc; //满减描述
            public String limitedType;//满减类型
            public int amount;// 优惠券总金额
            public int limitedAmount;// 最低使用门槛
            public String title;// 优惠券名称

            /**
             * The field is private, has accessors below, and defaults to true, so a coupon reads
             * as available until setAvailable(false) is called.
             */
            private boolean isAvailable = true;//自定义字段　优惠券是否可用

            public boolean isAvailable()
            {
                return isAvailable;
            }

            public void setAvailable(boolean available)
            {
                isAvailable = available;
            }
        }
    }
}
