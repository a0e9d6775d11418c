/*
 * Requests the income overview with no query string and a null parameter map. The reply holds
 * total income and available balance as ints, plus a list of items, each with an id, title, price,
 * size and income.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

/**
 * GetIncomeOverviewData
 */
public class GetIncomeOverviewData extends BaseRequestData {
    /**
     * @return 返回对象类
     */
    @Override
    public Class<?> getResponseDataClass() {
        return IncomeOverviewDataResponse.class;
    }

    /**
     * @return 返回后台必须验证类
     */
    @Override
    public Map<String, String> getParams() {
        // Returns null rather than an empty map.
        return null;
    }

    /**
     * @return 返回字符串格式的参数
     */
    @Override
    public String getStringParams() {
        return "";
    }

    public static class IncomeOverviewDataResponse extends BaseResponseData {

        public int totalIncome;

        public int availableBalance;

        public ArrayList<ItemsBean> items;

        public static class ItemsBean {

            public long id;

            public String title;

            public int price;

            public int size;

            public int income;

        }
    }
}
