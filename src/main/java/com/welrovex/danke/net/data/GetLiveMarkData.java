/*
 * Carries liveId, type and index as request fields and expects only the base response back, with
 * no extra payload.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class GetLiveMarkData extends BaseJsonRequestData {

    public long liveId;
    public String type;
    public int index;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
