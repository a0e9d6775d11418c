/*
 * Fetches the classwork for one item by query string, with null map params; the reply holds the
 * item list and a userCompleted flag.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.ClassworkBean;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

public class ClassworkListData extends BaseRequestData {
    public long itemId;
    public String itemType;
    @Override
    public String getStringParams() {
        // itemType is appended unencoded, so itemId 5 with a null type gives
        // ?itemId=5&itemType=null.
        return "?itemId="+itemId+"&itemType="+itemType;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return ClassworkListResponse.class;
    }

    public static class ClassworkListResponse extends BaseResponseData{
        public ArrayList<ClassworkBean> items;
        public boolean userCompleted;
    }
}
