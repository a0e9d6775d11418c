/*
 * Request sending one name string. The reply is PostUploadNameResponse, whose single field key
 * holds the string the server returns for that name.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class PostUploadNameData extends BaseJsonRequestData {

    public String name;

    @Override
    public Class<?> getResponseDataClass() {
        return PostUploadNameResponse.class;
    }

    public static class PostUploadNameResponse extends BaseResponseData {
        public String key;
    }

}
