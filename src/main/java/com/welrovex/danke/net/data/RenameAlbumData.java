/*
 * Request carrying an album id and its new title; only the base response is read back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class RenameAlbumData extends BaseJsonRequestData {

    public long id;
    public String title;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
