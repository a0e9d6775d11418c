/*
 * Describes a video metadata request keyed by both a video id and an album id, and reuses the
 * response type of GetVideoMetaData.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

public class GetAlbumVideoMetaData extends BaseRequestData
{
    public String videoId;

    public long albumId;

    @Override
    public Class<?> getResponseDataClass()
    {
        return GetVideoMetaData.VideoMetaResponse.class;
    }

    @Override
    public Map<String, String> getParams()
    {
        Map<String, String> params = new HashMap<>();
        return params;
    }

    @Override
    public String getStringParams()
    {
        // Both ids go into the query, e.g. videoId "v9" and albumId 4 give
        // "?videoId=v9&albumId=4"; a null videoId appears as the text null.
        return "?videoId=" + videoId + "&albumId=" + albumId;
    }
}
