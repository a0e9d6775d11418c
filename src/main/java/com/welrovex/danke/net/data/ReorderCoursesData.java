/*
 * Request carrying an id and an array of course ids in array order; only the base response is read
 * back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class ReorderCoursesData extends BaseJsonRequestData {
    public long[] courseIds;
    public long id;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
