/*
 * Request carrying a boxed Long id, which may be null, and a detail string; only the base response
 * is read back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class SaveEditAlbumDetailData extends BaseJsonRequestData {

    public Long id;

    public String detail;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
