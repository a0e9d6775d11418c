/*
 * Request with a JSON body whose reply data is parsed as GetSpokenEvaluateReportResponse, a list
 * of ranking items; the caller supplies the body through jsonObject.
 */
package com.welrovex.jdxkcompoents.net.data;

import com.welrovex.jdxkcompoents.bean.SpokenRankItemBean;
import com.welrovex.jdxkcompoents.net.BaseJsonRequestData;
import com.welrovex.jdxkcompoents.net.BaseResponseData;

/**
 * Asks for the report of a spoken evaluation and gets the ranking back.
 */
public class GetSpokenEvaluateReportData extends BaseJsonRequestData {

    @Override
    public Class<?> getResponseDataClass() {
        return GetSpokenEvaluateReportResponse.class;
    }

    public static class GetSpokenEvaluateReportResponse extends BaseResponseData {
        public SpokenRankItemBean[] list;
    }
}
