/*
 * Request with no fields and no response type of its own; only the base response is read back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class SuperFreeOrderData extends BaseJsonRequestData {

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
