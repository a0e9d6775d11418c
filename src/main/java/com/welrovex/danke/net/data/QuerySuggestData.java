/*
 * Builds a prefix query parameter from the qw field, URL-encoded as UTF-8. The reply echoes a
 * prefix string alongside a string array of items.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class QuerySuggestData extends BaseRequestData {

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return QuerySuggestResponse.class;
    }

    @Override
    public String getStringParams() {
        try {
            // Encoding turns spaces into '+' and non-ASCII text into %XX bytes; for example, "a b"
            // gives "?prefix=a+b". A null qw throws NullPointerException from encode.
            return "?prefix="+ URLEncoder.encode(qw,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "?prefix="+ qw;
        }
    }

    public String qw;

    public static class QuerySuggestResponse extends BaseResponseData {

        public String prefix;
        public String[] items;
    }
}
