/*
 * JSON request sending a name and a dirId, answered by the base response type.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class CreateDirData extends BaseJsonRequestData {
    public String name;
    public long dirId;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
