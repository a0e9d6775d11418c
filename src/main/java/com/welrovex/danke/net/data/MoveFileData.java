/*
 * Request carrying an item id, its type string and the target directory id; the reply is read only
 * as the base response.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class MoveFileData extends BaseJsonRequestData {

    public long dirId;
    public long id;
    public String type;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
