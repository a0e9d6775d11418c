/*
 * Sends recId as its only field and expects only the base response back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class GetRecommendMarkData extends BaseJsonRequestData {

    public long recId;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
