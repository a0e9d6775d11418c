/*
 * Carries the ids of a studied item in boxed fields, so any of them can stay null instead of 0,
 * and expects only a plain BaseResponseData back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class GetStudyRecordUploadData  extends BaseJsonRequestData {
    public Long albumId;
    public Long liveId;
    public Long courseId;
    public Long recId;
    public Integer indexId;
    public String targetType;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
