/*
 * Pages through the comments of a recommendation, reusing the album comment response type.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

public class GetRecCommentData extends BaseRequestData {

    public long pageNo;

    public long pageSize = 10;

    public long recId;

    @Override
    public Class<?> getResponseDataClass()
    {
        return GetAlbumCommentData.AlbumCommentData.class;
    }

    @Override
    public String getStringParams()
    {
        // pageNo and pageSize are longs; the defaults give "?pageNo=0&pageSize=10&recId=0".
        return "?pageNo=" + pageNo + "&pageSize=" + pageSize + "&recId=" + recId;
    }

    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<String, String>();
    }

}
