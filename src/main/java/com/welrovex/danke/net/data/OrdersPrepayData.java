/*
 * Request with no fields of its own. The reply is parsed as OrdersPrepayResponse, which carries a
 * single string field named object.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class OrdersPrepayData extends BaseJsonRequestData {
    @Override
    public Class<?> getResponseDataClass() {
        return OrdersPrepayResponse.class;
    }

    public static class OrdersPrepayResponse extends BaseResponseData {
        public String object;
    }
}
