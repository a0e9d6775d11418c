/*
 * Query-string request carrying one id, so id 42 yields ?id=42; there are no map params, and the
 * reply is the base response type.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.Map;

public class ConsumePopupData extends BaseRequestData {
    public long id;
    @Override
    public String getStringParams() {
        return "?id="+id;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
