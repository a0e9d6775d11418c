/*
 * JSON request pairing a courseId with a fileId; only the base response type comes back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class CourseChangeFileData extends BaseJsonRequestData {
    public long courseId;
    public long fileId;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
