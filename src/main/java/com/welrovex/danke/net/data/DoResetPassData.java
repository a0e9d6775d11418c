/*
 * JSON request sending a phone, a code and a password; the reply is the base response type.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

/**
 * 重置密码
 */
public class DoResetPassData extends BaseJsonRequestData {
    public String phone;
    public String code;
    public String password;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
