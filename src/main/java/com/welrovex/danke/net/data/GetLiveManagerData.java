/*
 * Fetches the managers of one live by liveId, which is passed in the query string. The answer is
 * read into LiveManagerResponse, whose list holds name and user id pairs.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetLiveManagerData extends BaseRequestData {

    public long liveId;

    @Override
    public Class<?> getResponseDataClass() {
        return LiveManagerResponse.class;
    }

    @Override
    public String getStringParams() {
        // liveId 7 gives "?liveId=7".
        return "?liveId=" + liveId;
    }

    @Override
    public Map<String, String> getParams() {
        // A new empty map, so liveId is the only value this request supplies.
        return new HashMap<String, String>();
    }

    public static class LiveManagerResponse extends BaseResponseData {
        public ArrayList<LiveManager> list;
    }

    public static class LiveManager implements Serializable {
        public String name;
        public long userId;
    }
}
