/*
 * Request with a JSON body whose reply data is parsed as GetQuestionGroupReportResponse: the
 * correct count, question count, duration in seconds and rank of a question group.
 */
package com.welrovex.jdxkcompoents.net.data;

import com.welrovex.jdxkcompoents.net.BaseJsonRequestData;
import com.welrovex.jdxkcompoents.net.BaseResponseData;

/**
 * Sends a question group's answers (or asks for its report) and gets the report back.
 */
public class GetQuestionGroupData extends BaseJsonRequestData {

    @Override
    public Class<?> getResponseDataClass() {
        return GetQuestionGroupReportResponse.class;
    }

    public static class GetQuestionGroupReportResponse extends BaseResponseData {
        public int correctCount;
        public int questionCount;
        /** seconds */
        public long duration;
        public int rank;
    }
}
