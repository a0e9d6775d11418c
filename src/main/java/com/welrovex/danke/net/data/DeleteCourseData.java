/*
 * JSON request carrying one courseId, with the base response type as its reply.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class DeleteCourseData extends BaseJsonRequestData {
    public long courseId;
    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
