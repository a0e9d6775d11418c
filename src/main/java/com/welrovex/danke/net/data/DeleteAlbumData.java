/*
 * JSON request naming an album by id; the reply is the base response type.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class DeleteAlbumData extends BaseJsonRequestData {
    public long id;
    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
