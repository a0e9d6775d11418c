/*
 * JSON request sending a code; its response reuses DoLoginData.LoginData.
 */
package com.welrovex.danke.net.data;

public class BindOauth2Data extends BaseJsonRequestData {
    public String code;

    @Override
    public Class<?> getResponseDataClass() {
        return DoLoginData.LoginData.class;
    }
}
