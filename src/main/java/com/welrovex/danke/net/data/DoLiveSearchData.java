/*
 * Builds a keyword search query and names LiveSearchResponseData as the reply, with one
 * SearchItemRoot each for live, rec, book and album. Each root holds SearchItem entries that pair
 * a type string with a bean of title, description, cover URL, id, size and price. These nested
 * types are separate from the same-named ones in DoSearchData and carry different fields.
 */
package com.welrovex.danke.net.data;

import android.text.TextUtils;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 搜索接口参数 qw（关键字名称） type
 */

public class DoLiveSearchData extends BaseRequestData {

    public String qw;
    public String type;

    @Override
    public Class<?> getResponseDataClass() {
        return LiveSearchResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        String keyword_en = qw;
        try {
            // qw must not be null, since URLEncoder.encode throws on null. UTF-8 encoding turns a
            // space into + and other non-ASCII characters into percent-escaped bytes.
            keyword_en = URLEncoder.encode(qw, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // If the encoding is refused, the raw keyword is sent as it was.
            ThrowableExtension.printStackTrace(e);
        }
        StringBuilder sb = new StringBuilder();
        // The type part is left out when type is null or empty, so qw "a b" with a null type gives
        // ?keyword=a+b.
        sb.append("?keyword=").append(keyword_en).append(TextUtils.isEmpty(type) ? "" : "&type=" + type);
        return sb.toString();
    }

    public static class LiveSearchResponseData extends BaseResponseData {
        public SearchItemRoot live;
        public SearchItemRoot rec;
        public SearchItemRoot book;
        public SearchItemRoot album;
    }

    public static class SearchItemRoot implements Serializable{
        public SearchItem[] items;
    }

    public static class SearchItem implements Serializable {
        public SearchItemBean data;
        public String type;
    }

    public static class SearchItemBean implements Serializable{
        public String title;
        public String desc;
        public String coverUrl;
        public long id;
        public int size;
        public int price;
    }
}
