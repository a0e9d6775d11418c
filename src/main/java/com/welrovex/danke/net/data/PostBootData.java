/*
 * Request carrying one long, latestStudySeconds; only the base response is read back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class PostBootData extends BaseJsonRequestData {
    public long latestStudySeconds;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

}
