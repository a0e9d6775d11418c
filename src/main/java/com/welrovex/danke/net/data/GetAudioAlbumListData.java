/*
 * Requests the tracks of an audio album by id, and the reply is a plain list of MusicInfo entries.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetAudioAlbumListData extends BaseRequestData
{
    public long albumId;

    @Override
    public Class<?> getResponseDataClass()
    {
        return AudioAlbumListData.class;
    }

    @Override
    public String getStringParams()
    {
        // albumId 5 gives "?albumId=5", and an id that was never set gives "?albumId=0".
        return "?albumId=" + albumId;
    }

    @Override
    public Map<String, String> getParams()
    {
        // The map is empty because albumId travels only in the query suffix.
        return new HashMap<>();
    }

    public static class AudioAlbumListData extends BaseResponseData
    {
        public ArrayList<MusicInfo> list;
    }
}
