/*
 * Request with no fields, a null parameter map and an empty query string. Its reply is parsed as
 * DoLoginData.LoginData, the same type PostStudentProfile reads.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;

import java.util.Map;

public class RefreshTokenData extends BaseRequestData {

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return DoLoginData.LoginData.class;
    }

    @Override
    public String getStringParams() {
        return "";
    }
}
