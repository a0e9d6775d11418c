/*
 * Request carrying openId, wxId and an integer amount; the two identifier fields share their names
 * with those GetWechatReceiveAuth returns.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class PostCashOutData extends BaseJsonRequestData{

    public String openId;
    public String wxId;
    public int amount;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
