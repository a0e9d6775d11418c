/*
 * Requests recommended open classes without any parameters (a null map and an empty query). The
 * answer is read back as a plain list of strings.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

public class GetOpenClassRecommendData extends BaseRequestData {

    @Override
    public Class<?> getResponseDataClass() {
        return OpenClassRecommendData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class OpenClassRecommendData extends BaseResponseData {

        /**
         * Each recommendation is a bare string, not an object.
         */
        public ArrayList<String> list;
    }
}
