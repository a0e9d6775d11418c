/*
 * Requests offline content metadata in bulk. The caller fills list with id and type pairs, and
 * each DownloadMetaBean in the reply returns an id, type, title and image. Only
 * getResponseDataClass is overridden on top of BaseJsonRequestData.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;

/**
 * 获取离线书籍内容
 */
public class GetDownloadMetaData extends BaseJsonRequestData {
    /**
     * 包含数据信息
     */
    public ArrayList<DownloadMetaRequest> list = new ArrayList<>();

    @Override
    public Class<?> getResponseDataClass() {
        return DownloadMetaData.class;
    }

    /**
     * 离线内容结果
     */
    public static class DownloadMetaData extends BaseResponseData {
        public ArrayList<DownloadMetaBean> list;

        public static class DownloadMetaBean extends BaseResponseData {
            public long id;
            public String type;
            public String title;
            public String image;
        }

    }

    /**
     * 需要请求的数据
     */
    public static class DownloadMetaRequest {
        /**
         * Each request entry pairs a long id with a type string; list starts empty, so entries
         * must be added before the request is sent.
         */
        public long id;
        public String type;
    }
}
