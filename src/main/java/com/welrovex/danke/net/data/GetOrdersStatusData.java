/*
 * Fetches the status of one order by orderId. It returns the status together with a grouponId in
 * GetOrderStatusResponse.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.Map;

public class GetOrdersStatusData extends BaseRequestData {

    public String orderId;

    @Override
    public Class<?> getResponseDataClass() {
        return GetOrderStatusResponse.class;
    }

    @Override
    public String getStringParams() {
        // orderId is appended without encoding, so "A12" gives "?orderId=A12".
        return "?orderId=" + orderId;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    public static class GetOrderStatusResponse extends BaseResponseData {
        public long grouponId;
        public String status;
    }
}
