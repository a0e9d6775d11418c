package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

/**
 * A book mark request that holds a type and a course id, answered with the bare BaseResponseData
 * type.
 */
public class GetBookMarkData extends BaseJsonRequestData
{
    public String type;

    public long courseId;

    @Override
    public Class<?> getResponseDataClass()
    {
        return BaseResponseData.class;
    }
}
