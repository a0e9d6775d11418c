/*
 * Requests the student profile with no parameters, that is an empty query string and an empty map,
 * and reads the reply into the LoginData type of DoLoginData.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

public class GetStudentProfile extends BaseRequestData {
    @Override
    public Class<?> getResponseDataClass() {
        return DoLoginData.LoginData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        return "";
    }

}
