/*
 * Requests the playback data of a live room. liveId and index both go into the query string, and
 * the parameter map is null. The reply carries ids, times, a title, several address arrays and
 * lists, an IM account and token, and a list of ads.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

/**
 * 获取直播地址
 */

public class GetLiveAddressData extends BaseRequestData {
    /**
     * 直播直播间id或者窗口index
     */
    public long liveId;
    public long index;

    @Override
    public String getStringParams() {
        // Both values are always sent: liveId 9 with the default index 0 gives
        // "?liveId=9&index=0".
        return "?liveId=" + liveId + "&index=" + index;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return LiveAddressResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    public static class LiveAddressResponse extends BaseResponseData {

        public long id;

        public String coverUrl;

        public String appKey;

        public String playAuth;

        public int index;

        public long neteaseImAccount;

        public String neteaseImToken;

        public long roomid;

        public String title;

        public String videoId;

        public long startTime;

        public long endTime;

        /**
         * Addresses come in several shapes. m3u8Urls, rtmpUrls, address and ppt are String arrays,
         * while playUrls is an ArrayList, so code reading them must use the matching access.
         */
        public String[] m3u8Urls;

        public String[] rtmpUrls;

        public ArrayList<String> playUrls;

        public String type;

        public String[] address;

        public String[] ppt;

        public String topUrl;

        public ArrayList<LiveAdsResponse> ads;

        /**
         * Each ad has its own cover, title, description, a target triple and a popupTime long.
         */
        public static class LiveAdsResponse extends BaseResponseData{
            public long targetId;
            public long popupTime;
            public String coverUrl;
            public String targetName;
            public String targetType;
            public String title;
            public String desc;
        }
    }
}
