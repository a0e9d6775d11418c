/*
 * Requests the free course list of one album by albumId. The reply is read with
 * GetRecAudioAlbumListData.AudioAlbumListData, a response type defined in that class.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取免费的课程列表
 */

public class GetFreeClassAudioListData extends BaseRequestData {
    /**
     * 专辑ID
     */
    public long albumId;


    @Override
    public Class<?> getResponseDataClass() {
        return GetRecAudioAlbumListData.AudioAlbumListData.class;
    }

    @Override
    public String getStringParams() {
        return "?albumId=" + albumId;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }
}
