/*
 * Request carrying feedback text, a contact, an object id with source and type strings, and
 * picture entries that reuse ClockData's picture type; the base response is read back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;

public class PayFeedbackData extends BaseJsonRequestData{

    public String source;
    public String type;
    public String objId;
    public String msg;
    public String contact;
    public ArrayList<ClockData.ClockDataBean.PicturesBean> pictures;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
