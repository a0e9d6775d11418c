/*
 * Requests a cash-out summary with no parameters. The reply holds four int amounts and a disable
 * flag, and it can be serialized with Java serialization.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GetCashOutOverviewData extends BaseRequestData
{
    @Override
    public Class<?> getResponseDataClass()
    {
        return CashOutOverviewData.class;
    }

    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<>();
    }

    @Override
    public String getStringParams()
    {
        return "";
    }

    /**
     * It also implements Serializable on top of BaseResponseData, so the summary can go through
     * Java object serialization; all four amounts are ints.
     */
    public static class CashOutOverviewData extends BaseResponseData implements Serializable
    {
        public int available;
        public int settling;
        public int withdrawing;
        public int withdrawn;
        public boolean disable;
    }
}
