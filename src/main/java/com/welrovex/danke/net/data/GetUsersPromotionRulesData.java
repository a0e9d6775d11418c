/*
 * Requests the promotion rules with an empty query string and a null params map. It reads back the
 * title, desc, rules, a banner url and the image count.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.Map;

public class GetUsersPromotionRulesData extends BaseRequestData {
    public static class UsersPromotionRulesResponse extends BaseResponseData{
        public String title;
        public String desc;
        public String rules;
        public String bannerUrl;
        public int imageSize;//图片个数
    }
    @Override
    public Class<?> getResponseDataClass() {
        return UsersPromotionRulesResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "";
    }
}
