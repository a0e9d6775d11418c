/*
 * Queries comment and collection state for an album, a course or a recommendation text. type picks
 * which single id goes into the query string. The reply gives collected and commented flags, a
 * comment count and a comment label.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * GetLeaveMessageData
 * <p>
 * 查询留言信息数据。
 */

public class GetLeaveMessageData extends BaseRequestData {
    /**
     * 0：专辑  1：课程  2：推荐语
     */
    public int type = -1;
    /**
     * 课程id
     */
    public long courseId;
    /**
     * 专辑id
     */
    public long albumId;
    /**
     * 推荐语id
     */
    public long recId;

    @Override
    public Class<?> getResponseDataClass() {
        return LeaveMessageData.class;
    }

    @Override
    public String getStringParams() {
        // type chooses one id: type 1 with courseId 42 gives "?courseId=42". The default of -1, or
        // any value other than 0, 1 or 2, leaves the string empty, so no id is sent.
        String params = "";
        if (type == 0) {
            params = "?albumId=" + albumId;
        } else if (type == 1) {
            params = "?courseId=" + courseId;
        } else if (type == 2) {
            params = "?recId=" + recId;
        }
        return params;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    public static class LeaveMessageData extends BaseResponseData {
        /**
         * 是否被收藏
         */
        public boolean hasCollected;
        /**
         * 是否被评论
         */
        public boolean hasCommented;
        /**
         * 课程评论数
         */
        public int commentCount;
        /**
         * 留言star
         */
        public int commentLabel;
    }
}
