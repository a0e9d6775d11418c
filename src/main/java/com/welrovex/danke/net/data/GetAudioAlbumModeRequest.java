/*
 * Asks for the mode of an audio album by id, and the reply holds a single mode string.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.Map;

public class GetAudioAlbumModeRequest extends BaseRequestData
{
    public long albumId;

    @Override
    public String getStringParams()
    {
        return "?albumId=" + albumId;
    }

    @Override
    public Class<?> getResponseDataClass()
    {
        return GetAudioAlbumModeResponse.class;
    }

    @Override
    public Map<String, String> getParams()
    {
        // This returns null instead of an empty map, and the album id is carried by the query
        // suffix alone.
        return null;
    }

    public static class GetAudioAlbumModeResponse extends BaseResponseData
    {
        public String mode;
    }
}
