/*
 * Fetches an album's detail from the editor service. id is the single query parameter, and the
 * parameter map is empty. The reply carries the detail text, an editTime long, and a top-area url,
 * text and background url.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取专辑详情内容（编辑器服务）
 */

public class GetEditAlbumDetailData extends BaseRequestData {
    /**
     * 专辑id
     */
    public long id;

    @Override
    public Class<?> getResponseDataClass() {
        return EditAlbumDetailData.class;
    }

    @Override
    public String getStringParams() {
        return "?id=" + id;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    public static class EditAlbumDetailData extends BaseResponseData {
        public String detail;
        public long editTime;
        public String topUrl;
        public String topText;
        public String topBackgroundUrl;
    }
}
