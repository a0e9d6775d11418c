/*
 * Request carrying a real name, an identity number and a list of identity picture strings; only
 * the base response is read back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;

public class VerifiedData extends BaseJsonRequestData {

    public String realname;
    public String identityNumber;
    public ArrayList<String> identityPics;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }



}
