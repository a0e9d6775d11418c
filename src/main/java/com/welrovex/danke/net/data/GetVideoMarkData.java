/*
 * Carries videoId, index and type for a video mark and expects only a plain BaseResponseData back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class GetVideoMarkData  extends BaseJsonRequestData {

    public long videoId;
    public int index;
    public String type;


    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
