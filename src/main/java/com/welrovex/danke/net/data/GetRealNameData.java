/*
 * Fetches real-name data without any parameters (a null map and an empty query). The response
 * carries a bound flag, two name fields, an identity number, a list of identity pictures, a status
 * and a notPassReason.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

public class GetRealNameData extends BaseRequestData {
    @Override
    public Class<?> getResponseDataClass() {
        return RealNameDataResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class RealNameDataResponse extends BaseResponseData {
        public boolean hasBound;
        /**
         * An int here, while most other responses in this package use long ids.
         */
        public int userId;
        public String obscureRealname;
        public String realname;
        public String identityNumber;
        /**
         * Pictures come back as a list of strings.
         */
        public ArrayList<String> identityPics;
        public String status;
        public String notPassReason;
    }
}
