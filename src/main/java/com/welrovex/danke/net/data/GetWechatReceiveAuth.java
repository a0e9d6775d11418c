/*
 * Describes a request that sends an authorization code as the code query parameter and reads back
 * WeChat account identifiers and a nickname.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.io.Serializable;
import java.util.Map;

public class GetWechatReceiveAuth extends BaseRequestData {

    public String code;
    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        // The code is appended as is; a null code yields "?code=null".
        return "?code="+code;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return WechatReceiveAuthData.class;
    }

    /**
     * Serializable, so a whole instance can be stored or passed through Java serialization.
     */
    public static class WechatReceiveAuthData extends BaseResponseData implements Serializable{
        public String wxId;
        public String openId;
        public String nick;
    }

}
