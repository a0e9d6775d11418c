/*
 * Builds the query for a list of shares and names ShareListResponse, a list of ShareListBean
 * entries, as its reply type. shareType is always sent, and each id is appended only when it is
 * above zero.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

public class GetShareListData extends BaseRequestData{
    public String shareType;
    public long albumId;
    public long liveId;
    public long courseId;
    public static class ShareListResponse extends BaseResponseData{
        public ArrayList<ShareListBean> shares;
    }
    public static class ShareListBean extends BaseResponseData {
        /**
         * String constants exposed for callers; this class never reads them itself.
         */
        public static final String EXHASUSTED = "EXHAUSTED";
        public static final String INVITING = "INVITING";
        public static final String NO_LIMIT = "NO_LIMIT";
        public String shareTitle;
        public String shareSubTitle;
        public String shareDesc;
        public String shareReceiveType;
        public String shareTips;
        public String shareHash;
        public boolean isFree;
    }
    @Override
    public Class<?> getResponseDataClass() {
        return ShareListResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        // Ids are appended in the order album, live, course, whereas the invite request puts
        // course before live. For shareType "A" with only liveId 3, the result is
        // "?shareType=A&liveId=3".
        StringBuilder builder = new StringBuilder();
        builder.append("?");
        builder.append("shareType="+shareType);
        if(albumId > 0){
            builder.append("&albumId="+albumId);
        }
        if(liveId > 0){
            builder.append("&liveId="+liveId);
        }
        if(courseId > 0){
            builder.append("&courseId="+courseId);
        }
        return builder.toString();
    }
}
