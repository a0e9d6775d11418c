/*
 * Request carrying one boxed answerId, which may be null; only the base response is read back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class SubmitHomeworkAnswerData extends BaseJsonRequestData{

    public Long answerId;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
