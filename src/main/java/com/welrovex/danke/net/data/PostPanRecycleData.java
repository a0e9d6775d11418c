/*
 * Request carrying one long id, with no query string or parameter map defined here; only the base
 * response is read back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class PostPanRecycleData extends BaseJsonRequestData {

    public long id;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
