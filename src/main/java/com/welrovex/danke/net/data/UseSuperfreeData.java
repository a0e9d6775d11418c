/*
 * Request with no fields. The reply is UseSuperfreeResponse, with a description, an expiry date as
 * a long and a primitive hasExpired flag, unlike the boxed one in SuperFreeData.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class UseSuperfreeData extends BaseJsonRequestData {
    @Override
    public Class<?> getResponseDataClass() {
        return UseSuperfreeResponse.class;
    }

    public static class UseSuperfreeResponse extends BaseResponseData {
        public String desc;
        public long expireDate;
        public boolean hasExpired;
    }
}
