/*
 * Pages through homework for one question by sending questionId, pageNo and pageSize. It reuses
 * the response type of GetTopHomeWorkData.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

public class GetOtherHomeWorkData extends BaseRequestData {

    public long questionId;

    public int pageNo;

    public int pageSize = 10;

    @Override
    public Class<?> getResponseDataClass() {
        return GetTopHomeWorkData.TopHomeWorkData.class;
    }

    @Override
    public String getStringParams() {
        // The defaults give "?questionId=0&pageNo=0&pageSize=10".
        return "?questionId=" + questionId + "&pageNo=" + pageNo + "&pageSize=" + pageSize;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }
}
