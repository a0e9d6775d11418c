/*
 * JSON request sending an id with an editable flag; the base response type comes back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class CourseEditableData extends BaseJsonRequestData {
    public long id;
    public boolean editable;
    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
