/*
 * Looks up the result of one order by orderId and wraps the returned Order in OrderResultData.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.Order;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.Map;

public class GetOrderResultData extends BaseRequestData {

    public String orderId;

    @Override
    public Class<?> getResponseDataClass()
    {
        return OrderResultData.class;
    }

    @Override
    public String getStringParams()
    {
        // orderId is a string appended as it stands: "A12" gives "?orderId=A12", and a null id
        // gives "?orderId=null".
        return "?orderId=" + orderId;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    public static class OrderResultData extends BaseResponseData {
        public Order order;
    }
}
