/*
 * Queries status by a string key and gets back a list of key and status pairs.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetPanFileStatusData extends BaseRequestData {

    public String key;

    @Override
    public Class<?> getResponseDataClass() {
        return GetPanFileStatusResponse.class;
    }

    @Override
    public String getStringParams() {
        // The key is appended without encoding: "k1" gives "?key=k1", and a null key gives
        // "?key=null".
        return "?key=" + key;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    public static class GetPanFileStatusResponse extends BaseResponseData {
        public ArrayList<FileStatusBean> list;

    }

    /**
     * A plain holder which, unlike the response class, does not extend BaseResponseData.
     */
    public static class FileStatusBean {
        public String key;
        public String status;
    }

}
