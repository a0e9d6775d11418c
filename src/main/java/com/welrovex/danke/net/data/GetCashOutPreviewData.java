/*
 * Previews a cash-out for a given int amount, and the reply splits it into withdrawn, payment and
 * tax ints.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetCashOutPreviewData extends BaseRequestData
{
    public int amount;

    @Override
    public Class<?> getResponseDataClass()
    {
        return CashOutPreviewData.class;
    }

    @Override
    public String getStringParams()
    {
        // amount 500 gives "?amount=500", and the default 0 is sent as "?amount=0".
        return "?amount=" + amount;
    }

    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<>();
    }

    public static class CashOutPreviewData extends BaseResponseData
    {
        public int withdrawn;
        public int payment;
        public int tax;
    }
}
