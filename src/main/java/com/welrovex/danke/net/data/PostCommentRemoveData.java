/*
 * Request carrying one commentId; only the base response is read back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class PostCommentRemoveData extends BaseJsonRequestData {

    public long commentId;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
