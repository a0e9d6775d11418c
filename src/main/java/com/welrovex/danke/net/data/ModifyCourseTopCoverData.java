/*
 * Request fields for setting a course's top image, top text and top background image by id; only
 * the base response is read back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class ModifyCourseTopCoverData extends BaseJsonRequestData{

    public long id;
    public String topUrl;
    public String topText;
    public String topBackgroundUrl;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
