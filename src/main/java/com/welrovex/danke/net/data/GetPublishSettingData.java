/*
 * Reads the publish settings of one album, sent as id in the query. The response carries a period
 * list, a period count, a start date and an id.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

public class GetPublishSettingData extends BaseRequestData {

    public long albumId;


    @Override
    public String getStringParams() {
        // The field is named albumId, but the parameter name is id: albumId 4 gives "?id=4".
        return "?id=" + albumId;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return PublishSettingResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    public static class PublishSettingResponse extends BaseResponseData {


        /**
         * Periods come back as boxed Integers in an ArrayList.
         */
        public ArrayList<Integer> period;
        public int periodCount;
        public long startDate;
        public long id;


    }
}
