/*
 * Requests study progress for one album: how many items are marked out of the total, plus the
 * certFlag value.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetStudyProgressData extends BaseRequestData {
    public long albumId;
    public static class StudyProgressResponse extends BaseResponseData{
        public int markedCount;
        public int totalCount;
        public boolean certFlag;
    }
    @Override
    public Class<?> getResponseDataClass() {
        return StudyProgressResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        // Unlike the certificate request, albumId is always sent, so even -1 goes out as
        // "?albumId=-1".
        return "?albumId="+albumId;
    }
}
