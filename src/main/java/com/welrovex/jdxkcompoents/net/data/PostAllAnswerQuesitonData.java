/*
 * Request with a JSON body whose reply is parsed into the plain response data, so no extra fields
 * are read from it.
 */
package com.welrovex.jdxkcompoents.net.data;

import com.welrovex.jdxkcompoents.net.BaseJsonRequestData;
import com.welrovex.jdxkcompoents.net.BaseResponseData;

/**
 * Sends all answers of a course at once.
 */
public class PostAllAnswerQuesitonData extends BaseJsonRequestData {

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
