/*
 * Asks for upload tokens by type and total, and reads back a list of key and token pairs.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetUploadTokenData extends BaseRequestData {

    public int total;
    public String type;

    @Override
    public Class<?> getResponseDataClass() {
        return UploadTokenData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        // Example: type "img" and total 3 give "?type=img&total=3". A null type is written as
        // "null".
        return "?type=" + type + "&total=" + total;
    }


    public static class UploadTokenData extends BaseResponseData {

        public ArrayList<ListBean> list;

        public static class ListBean {

            public String key;
            public String token;

        }
    }
}
