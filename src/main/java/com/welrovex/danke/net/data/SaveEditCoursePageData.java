/*
 * Request carrying a boxed Long courseId, which may be null, and a content string; only the base
 * response is read back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class SaveEditCoursePageData extends BaseJsonRequestData {

    public Long courseId;

    public String content;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
