/*
 * Requests sizes for several videos of one album, reusing the response type of GetVideosSizeData.
 */
package com.welrovex.danke.net.data;

import android.text.SpannableStringBuilder;

import com.welrovex.danke.net.BaseRequestData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetMixedVideosSizeData extends BaseRequestData
{
    public long albumId;
    public ArrayList<String> videoIds;

    @Override
    public Class<?> getResponseDataClass()
    {
        return GetVideosSizeData.VideoSizeResponse.class;
    }

    @Override
    public String getStringParams()
    {
        // Joins the ids with commas, with no comma before the first. For albumId 5 and ids
        // ["a","b"] this gives "?albumId=5&videoIds=a,b", and an empty list gives
        // "?albumId=5&videoIds=". videoIds must not be null, since its size is read.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (int i = 0; i < videoIds.size(); i++)
        {
            if (i != 0)
            {
                sb.append(",");
            }
            sb.append(videoIds.get(i));
        }
        return "?albumId=" + albumId + "&videoIds=" + sb.toString();
    }

    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<String, String>();
    }

}
