/*
 * Builds the query string for a share-invite request and names ShareInviteResponse as its reply
 * type. Callers set shareType and whichever of the album, course and live ids apply, and may set
 * index. getStringParams appends only the ids above zero, and index only when it is zero or more.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.Map;

public class GetShareInviteData extends BaseRequestData{
    public String shareType;
    public long albumId;
    public long liveId;
    public long courseId;
    /**
     * Starts at -1 so the index parameter is left out until a caller sets it to 0 or higher.
     */
    public int index = -1;
    public static class ShareInviteResponse extends BaseResponseData{
        public String shareTitle;
        public String shareSubTitle;
        public String shareDesc;
        public String shareTips;
        public String shareHash;
        private long courseIdentify;
        public void setCourseIdentify(long value){
            courseIdentify = value;
        }
        public long getCourseIdentify(){
            return courseIdentify;
        }
    }
    @Override
    public Class<?> getResponseDataClass() {
        return ShareInviteResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        // Example: shareType "A", courseId 7 and index 0, with the rest unset, give
        // "?shareType=A&courseId=7&index=0". A null shareType is written as the text "null".
        StringBuilder builder = new StringBuilder();
        builder.append("?");
        builder.append("shareType="+shareType);
        if(albumId > 0){
            builder.append("&albumId="+albumId);
        }
        if(courseId > 0){
            builder.append("&courseId="+courseId);
        }
        if(liveId > 0){
            builder.append("&liveId="+liveId);
        }
        if(index >= 0){
            builder.append("&index="+index);
        }
        return builder.toString();
    }
}
