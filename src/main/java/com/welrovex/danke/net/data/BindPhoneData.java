/*
 * JSON request sending phone, code and password; its response reuses DoLoginData.LoginData, as a
 * login does.
 */
package com.welrovex.danke.net.data;

public class BindPhoneData extends BaseJsonRequestData {
    public String phone;
    public String code;
    public String password;

    @Override
    public Class<?> getResponseDataClass() {
        return DoLoginData.LoginData.class;
    }
}
