/*
 * Asks for the unread message count without any parameters. It returns an empty map and an empty
 * query string, and reads the answer into MessageCountData.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetMessageCountData extends BaseRequestData {

    @Override
    public Class<?> getResponseDataClass() {
        return MessageCountData.class;
    }

    public static class MessageCountData extends BaseResponseData
    {
        /**
         * The single value this response adds to the base response.
         */
        public int unreadCount;
    }

    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<String, String>();
    }

    @Override
    public String getStringParams()
    {
        return "";
    }

}
