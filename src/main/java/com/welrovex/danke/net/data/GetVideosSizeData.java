/*
 * Describes a request for one video's size figures, keyed by videoId in the query string. The
 * reply is a list of VideoSize entries, each holding a size and an audio size.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetVideosSizeData extends BaseRequestData {

    public long videoId;
    @Override
    public Map<String, String> getParams() {
        // The map stays empty; videoId travels only in the query string below.
        return new HashMap();
    }


    @Override
    public Class<?> getResponseDataClass() {
        return VideoSizeResponse.class;
    }

    @Override
    public String getStringParams() {
        return "?videoId="+videoId;
    }

    public static class VideoSizeResponse extends BaseResponseData{
        public ArrayList<VideoSize> list;
    }

    /**
     * Serializable, so entries can go through Java serialization.
     */
    public static class VideoSize implements Serializable{
        public long size;
        public long audioSize;
    }
}
