/*
 * Request carrying an album id, a start date as a long, a period count and a list of integer
 * periods; only the base response is read back.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;

public class PublishAlbumData extends BaseJsonRequestData {

    public long id;
    public long startDate;
    public int periodCount;
    public ArrayList<Integer> period;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
