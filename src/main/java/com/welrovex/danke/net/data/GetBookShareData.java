/*
 * Requests book sharing details, optionally for one album. The reply holds a title, rules, an
 * image as a base64 string, a bound-user count and list, VIP days and invite VIP info.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.BookVip;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetBookShareData extends BaseRequestData
{
    public long albumId;

    @Override
    public Class<?> getResponseDataClass()
    {
        return GetBookShareResponse.class;
    }

    @Override
    public String getStringParams()
    {
        // Only a negative albumId drops the query. The default 0 is still sent, so 0 gives
        // "?albumId=0" while -1 gives "".
        if (albumId < 0)
            return "";
        else
            return "?albumId=" + albumId;
    }

    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<>();
    }

    public static class GetBookShareResponse extends BaseResponseData
    {
        public String title;
        public String rules;
        public String imgBase64;
        public int bindUserCount;
        public int vipDays;
        public ArrayList<BindUsersBean> bindUsers;
        public BookVip.InviteVip inviteVip;

        /**
         * A plain holder with no base class, unlike the response types around it; createTime is a
         * long and status is a string.
         */
        public static class BindUsersBean
        {
            public String nick;
            public String avatar;
            public long createTime;
            public String status;
        }
    }
}
