/*
 * Builds a paged keyword search query and names SearchResponseData as the reply: one
 * SearchItemRoot each for live, rec, book and album, plus a sort array. Each root has an
 * isShowMore flag and SearchItem entries that pair a type with an id, title, description and cover
 * URL. These nested types are distinct from the ones in DoLiveSearchData.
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

public class DoSearchData extends BaseRequestData {

    public String qw;
    public String type;
    public int pageNo;

    @Override
    public Class<?> getResponseDataClass() {
        return SearchResponseData.class;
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
            // space into + and non-ASCII characters into percent escapes.
            keyword_en = URLEncoder.encode(qw, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // If the encoding is refused, the keyword is sent unencoded.
            ThrowableExtension.printStackTrace(e);
        }
        StringBuilder sb = new StringBuilder();
        // type is dropped when it is empty, but pageNo always goes last: qw "a b", a null type and
        // pageNo 2 give ?keyword=a+b&pageNo=2.
        sb.append("?keyword=").append(keyword_en).append(TextUtils.isEmpty(type) ? "" : "&type=" + type).append("&pageNo=").append(pageNo);
        return sb.toString();
    }

    public static class SearchResponseData extends BaseResponseData {
        public SearchItemRoot live;
        public SearchItemRoot rec;
        public SearchItemRoot book;
        public SearchItemRoot album;
        public String[] sort;
    }

    public static class SearchItemRoot implements Serializable {
        public boolean isShowMore;
        public SearchItem[] items;
    }

    public static class SearchItem implements Serializable {
        public SearchItemBean data;
        public String type;
    }

    public static class SearchItemBean implements Serializable {
        public long id;
        public String title;
        public String desc;
        public String coverUrl;
    }
}
