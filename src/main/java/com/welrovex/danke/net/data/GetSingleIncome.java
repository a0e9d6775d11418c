/*
 * Requests one income entry by id and orderId, reusing GetTotalIncomeData from GetTotalIncome as
 * its reply type.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;

import java.util.Map;

public class GetSingleIncome extends BaseRequestData {
    @Override
    public Class<?> getResponseDataClass() {
        return GetTotalIncome.GetTotalIncomeData.class;
    }

    public long id;
    public long orderId;

    @Override
    public String getStringParams() {
        // Both values are always sent, so unset ids go out as 0.
        return "?id=" + id + "&orderId=" + orderId;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }
}
