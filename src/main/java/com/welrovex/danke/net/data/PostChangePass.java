/*
 * Request carrying the old and new password strings together; only the base response is read back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class PostChangePass extends BaseJsonRequestData{
    public String oldPassword;
    public String newPassword;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
