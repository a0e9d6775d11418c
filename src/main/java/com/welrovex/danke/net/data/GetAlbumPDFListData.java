/*
 * Requests the PDF list for an album by albumId in the query string, with an empty params map. The
 * reply is a list of PDFBean entries, each holding a name, url and size.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//获取目录pdf列表
public class GetAlbumPDFListData extends BaseRequestData {

    public long albumId;

    @Override
    public Class<?> getResponseDataClass() {
        return GetAlbumPDFListMode.class;
    }

    @Override
    public String getStringParams() {
        // For example, albumId 9 gives ?albumId=9.
        return "?albumId="+albumId;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    public static class GetAlbumPDFListMode extends BaseResponseData {
        public ArrayList<PDFBean> list;
        public static class PDFBean {
            public String name;
            public String url;
            public int size;
        }
    }
}
