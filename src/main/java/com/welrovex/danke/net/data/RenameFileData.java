/*
 * Request carrying an item id, a type string and the new name; only the base response is read
 * back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class RenameFileData extends BaseJsonRequestData {

    public String name;
    public long id;
    public String type;
    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
