/*
 * Requests one promotion image by index and reads it back as a base64 string with a size.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.Map;

public class GetUsersPromotionImageData extends BaseRequestData{
    public int index;
    public static class UsersPromotionImageResponse extends BaseResponseData{
        public String base64;
        public int size;
    }
    @Override
    public Class<?> getResponseDataClass() {
        return UsersPromotionImageResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        // index starts at 0 and is always sent, giving "?index=0" unless a caller changes it.
        return "?index="+index;
    }
}
