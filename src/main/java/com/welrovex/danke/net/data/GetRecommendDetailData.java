/*
 * Fetches one recommendation by recId. It returns the title, an item reference given by id and
 * type, cover fields, share texts, a comment toggle and a list of RecommendItem entries.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.jdxkcompoents.bean.RecommendItem;

import java.util.ArrayList;
import java.util.Map;

public class GetRecommendDetailData extends BaseRequestData {

    public long recId;

    @Override
    public String getStringParams() {
        // recId 6 gives "?recId=6".
        return "?recId=" + recId;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return RecommendDetailResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        // Returns null, so recId appears only in the query string.
        return null;
    }

    public static class RecommendDetailResponse extends BaseResponseData {
        public long id;
        public String title;
        public long itemId;
        public String itemType;
        public String coverUrl;

        public String coverType;
        public String thumbUrl;
        public String shareUrl;

        public ArrayList<RecommendItem> items;
        public String shareDesc;
        public String shareTitle;
        public boolean enableComment;
    }
}
