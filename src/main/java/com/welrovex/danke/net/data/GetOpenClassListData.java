/*
 * Requests one page of open classes, optionally narrowed by a tag. Entries are read into
 * OpenClassDataBean items, together with the total count and page count.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

public class GetOpenClassListData extends BaseRequestData {

    public int pageSize = 10;

    public int pageNo;

    public String tag;

    @Override
    public Class<?> getResponseDataClass() {

        return OpenClassListData.class;
    }

    @Override
    public String getStringParams() {
        try {
            // The tag is URL-encoded as UTF-8 and added only when EmptyUtils.isEmpty(tag) is
            // false. For example, pageSize 10, pageNo 2 and tag "a b" give
            // "?pageSize=10&pageNo=2&tag=a+b".
            return "?pageSize=" + pageSize + "&pageNo=" + pageNo + (EmptyUtils.isEmpty(tag) ? "" : "&tag=" + URLEncoder.encode(tag, "UTF-8"));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return "?pageSize=" + pageSize + "&pageNo=" + pageNo;
    }

    @Override
    public Map<String, String> getParams() {

        // Returns null, so paging and tag travel only in the query string.
        return null;
    }

    public static class OpenClassListData extends BaseResponseData {


        public ArrayList<OpenClassDataBean> data;

        public int count;
        public int pageCount;

        public static class OpenClassDataBean extends BaseResponseData {

            public long startDate;
            public String albumTitle;
            public String tag;
            public String tagColor;
            public String startDateDesc;
            public String courseTitle;
            public long courseId;

            /**
             * Starts as true on every new item, unlike the other fields, which keep their Java
             * defaults until set.
             */
            public boolean showDiv = true;


        }
    }
}
