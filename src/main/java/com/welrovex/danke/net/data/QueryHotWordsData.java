/*
 * Parameterless request with a null parameter map and an empty query string. The reply is
 * QueryHotWordsResponse, holding a plain string array.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.Map;

public class QueryHotWordsData extends BaseRequestData {

    @Override
    public Map<String, String> getParams() {
        // Returns null here, whereas some sibling requests return an empty HashMap, so code
        // reading the map must allow both.
        return null;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return QueryHotWordsResponse.class;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class QueryHotWordsResponse extends BaseResponseData {

        public String[] list;
    }
}
