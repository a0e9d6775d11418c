/*
 * Requests the study certificate for one album, reading the title, nick, avatar and a base64
 * certificate text into GetStudyProgressCertResponse.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取学习证书数据
 */

public class GetStudyProgressCertData extends BaseRequestData {
    public long albumId;
    public static class GetStudyProgressCertResponse extends BaseResponseData{
        public String title;
        public String nick;
        public String avatar;
        public String certBase64;
    }
    @Override
    public Class<?> getResponseDataClass() {
        return GetStudyProgressCertResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        // Only a negative albumId drops the query. The default of 0 still sends "?albumId=0", and
        // 12 sends "?albumId=12".
        if(albumId < 0){
            return "";
        }
        return "?albumId="+albumId;
    }
}
