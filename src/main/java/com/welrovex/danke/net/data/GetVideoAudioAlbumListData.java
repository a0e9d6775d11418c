/*
 * Requests the audio list for one video by videoId and reads it into a list of MusicInfo entries.
 * getParams supplies only an empty map, so the id travels in the query string.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetVideoAudioAlbumListData extends BaseRequestData {
    public long videoId;
    @Override
    public Class<?> getResponseDataClass() {
        return VideoAudioAlbumListData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        // videoId is always sent; when unset it goes out as "?videoId=0".
        return "?videoId="+videoId;
    }
    public static class VideoAudioAlbumListData extends BaseResponseData{
        public ArrayList<MusicInfo> list;
    }
}
