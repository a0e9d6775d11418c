/*
 * Request fields for setting a course's cover image, cover text and cover background image by id;
 * only the base response is read back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class ModiryCourseCoverData extends BaseJsonRequestData{

    public long id;
    public String coverUrl;
    public String coverText;
    public String coverBackgroundUrl;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
