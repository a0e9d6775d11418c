/*
 * Query-string request: type and total go into the url, and the reply data is parsed as a list of
 * the app's upload token items.
 */
package com.welrovex.jdxkcompoents.net.data;

import com.welrovex.jdxkcompoents.net.BaseRequestData;
import com.welrovex.jdxkcompoents.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's upload token request (danke.net.data.GetUploadTokenData) on the components' request
 * classes: asks for total tokens of one type.
 */
public class GetUploadTokenData extends BaseRequestData {

    public int total;
    public String type;

    @Override
    public Class<?> getResponseDataClass() {
        return UploadTokenData.class;
    }

    @Override
    public Map<String, String> getParams() {
        // Returns an empty map, not null as the JSON requests do.
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        // Example: type t and total 3 give "?type=t&total=3".
        return "?type=" + type + "&total=" + total;
    }

    public static class UploadTokenData extends BaseResponseData {
        public ArrayList<com.welrovex.danke.net.data.GetUploadTokenData.UploadTokenData.ListBean> list;
    }
}
