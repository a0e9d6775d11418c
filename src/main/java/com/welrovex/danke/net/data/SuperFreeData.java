/*
 * Parameterless request with a null map and an empty query string. The reply carries an enable
 * flag, an expiry timestamp, a URL and items, each with an id, title and description.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.Map;

public class SuperFreeData extends BaseRequestData {
    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return SuperFreeResponse.class;
    }

    @Override
    public String getStringParams() {
        return "";
    }
    public static class SuperFreeResponse extends BaseResponseData {
        public static class SuperFreeItem {
            public long id;
            public String title;
            public String desc;
        }
        public boolean enable;
        public long expireDate;
        public SuperFreeItem[] items;
        public String url;
        /**
         * hasExpired is a boxed Boolean, so unlike enable it can be null, and unboxing a null
         * hasExpired throws NullPointerException.
         */
        public Boolean hasExpired;
    }
}
