/*
 * Fetches an audio list for a recommendation and reads it into a list of MusicInfo.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetRecAudioAlbumListData extends BaseRequestData {

    public long albumId;//recommendId呀

    @Override
    public Class<?> getResponseDataClass()
    {
        return AudioAlbumListData.class;
    }

    @Override
    public String getStringParams()
    {
        // The field is named albumId, but it is sent as recId: albumId 8 gives "?recId=8".
        return "?recId=" + albumId;
    }

    @Override
    public Map<String, String> getParams()
    {
        // A new empty map, so recId is the only value supplied.
        return new HashMap<String, String>();
    }

    public static class AudioAlbumListData extends BaseResponseData {

        public ArrayList<MusicInfo> list;
    }
}
