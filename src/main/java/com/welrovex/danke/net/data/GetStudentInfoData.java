/*
 * Asks for a StudentInfo by item id and item type, sent as a two-field query string.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.StudentInfo;
import com.welrovex.danke.net.BaseRequestData;

import java.util.Map;

public class GetStudentInfoData extends BaseRequestData {
    public long itemId;
    public String itemType;
    @Override
    public String getStringParams() {
        // Both fields are always appended. An unset itemType is written as the text "null" and an
        // unset itemId as 0.
        return "?itemId="+ itemId+"&itemType="+itemType;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return StudentInfo.class;
    }
    @Override
    public Map<String, String> getParams() {
        return null;
    }
}
