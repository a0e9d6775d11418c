/*
 * Requests upload credentials with no parameters, that is an empty query string and an empty map.
 * The reply holds a key id and key secret, a security token, the endpoint and bucket, a callback
 * url and host, and expiredTime.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取上传认证
 */

public class GetUploadAuthData extends BaseRequestData {
    @Override
    public Class<?> getResponseDataClass() {
        return GetUploadAuthResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class GetUploadAuthResponseData extends BaseResponseData {
        public String accessKeyId;
        public String accessKeySecret;
        public String securityToken;
        public String endpoint;
        public String bucketName;
        public String callbackUrl;
        public String callbackHost;
        public long expiredTime;
    }
}
