/*
 * JSON request carrying a type string and an id; the reply is the base response type.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class DeleteFileData extends BaseJsonRequestData {
    public String type;
    public long id;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
