/*
 * Request pairing an album id with an offline flag, so true and false both go through this one
 * type; only the base response is read back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class OfflineAlbumData extends BaseJsonRequestData {

    public long id;
    public boolean offline;


    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
