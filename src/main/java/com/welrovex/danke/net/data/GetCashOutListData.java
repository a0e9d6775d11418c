/*
 * Requests the cash-out list with no parameters, and the reply is a list of CashOutBean.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.CashOutBean;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetCashOutListData extends BaseRequestData
{
    @Override
    public Class<?> getResponseDataClass()
    {
        return CashOutData.class;
    }

    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<>();
    }

    @Override
    public String getStringParams()
    {
        // The suffix and the map are both empty, so every call sends the same request.
        return "";
    }

    public static class CashOutData extends BaseResponseData
    {
        public ArrayList<CashOutBean> list;
    }
}
