/*
 * JSON request sending a phone and a type, which stays SIGN_UP unless the caller changes it.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

/**
 * 获取短信验证码
 */
public class DoSendSMSData extends BaseJsonRequestData {
    public String phone;
    public String type = "SIGN_UP";

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
