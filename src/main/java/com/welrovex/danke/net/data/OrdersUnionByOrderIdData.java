/*
 * Query-string request keyed by orderId. Its reply reuses the response type of OrdersUnionData, so
 * both requests parse into the same order summary.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

public class OrdersUnionByOrderIdData extends BaseRequestData {
    public long orderId;

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public Class<?> getResponseDataClass() {
        return OrdersUnionData.OrdersUnionResponse.class;
    }

    @Override
    public String getStringParams() {
        // An orderId of 0 still sends "?orderId=0"; nothing here skips unset ids.
        return "?orderId=" + orderId;
    }
}
