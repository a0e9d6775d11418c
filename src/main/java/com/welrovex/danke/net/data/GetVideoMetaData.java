/*
 * Requests the metadata of one video at an index and reads back a list of VideoMeta entries: play
 * URL, duration as text, width, height and size.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetVideoMetaData extends BaseRequestData {
    /**
     * Unlike the other video requests, videoId is a String here, so an unset value is written as
     * "videoId=null" in the query.
     */
    public String videoId;
    public int index;

    @Override
    public Class<?> getResponseDataClass() {
        return VideoMetaResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        return "?videoId=" + videoId + "&index=" + index;
    }
    public static class VideoMeta{
        public String playURL;
        public String duration;
        public int width;
        public int height;
        public long size;
    }
    public static class VideoMetaResponse extends BaseResponseData{
        public ArrayList<VideoMeta> list;
    }
}
