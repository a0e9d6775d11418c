/*
 * Requests a BookVip record without any parameters, using an empty map and an empty query string.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.BookVip;
import com.welrovex.danke.net.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

public class GetMyBookVipData extends BaseRequestData {
    
    @Override
    public Class<?> getResponseDataClass() {
        // Returns BookVip itself as the response class rather than a nested type.
        return BookVip.class;
    }


    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        return "";
    }

}
