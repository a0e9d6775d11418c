/*
 * Requests the income list for one order and reads it into GetTotalIncomeData, a list of ListBean
 * rows with trade numbers, amounts, income and rate values. GetSingleIncome reads its reply into
 * the same type.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

public class GetTotalIncome extends BaseRequestData {
    @Override
    public Class<?> getResponseDataClass() {
        return GetTotalIncomeData.class;
    }

    public long orderId;

    @Override
    public String getStringParams() {
        // orderId is always sent; when unset it goes out as 0.
        return "?orderId=" + orderId;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }


    public static class GetTotalIncomeData extends BaseResponseData {

        public ArrayList<ListBean> list;

        public static class ListBean {

            public long id;
            public long orderId;
            public String tradeNo;
            public String tradeFrom;
            public int amount;
            public long tradeTime;
            public int income;
            public int distributionRate;
            public int chargeRate;

            public String title;

        }
    }
}
