/*
 * JSON request carrying one messageId; its reply is the plain base response type.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class DeleteMessageData extends BaseJsonRequestData{
    public long messageId;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
