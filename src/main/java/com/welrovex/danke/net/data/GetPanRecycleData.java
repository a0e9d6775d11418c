/*
 * Lists recycle entries without any parameters, using a null map and an empty query. Each
 * RecycleBean carries an id, type, name, deletion time, file type and size.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

public class GetPanRecycleData extends BaseRequestData {

    @Override
    public Class<?> getResponseDataClass() {
        return PanRecycleResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        // Returns null; this request supplies no values of its own.
        return null;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class PanRecycleResponse extends BaseResponseData {
        public ArrayList<RecycleBean> list;

        public static class RecycleBean extends BaseResponseData{
            public long id;
            public String type;
            public String name;
            public long deletedTime;
            public String fileType;
            /**
             * The size is kept as a long, so values beyond the int range fit.
             */
            public long size;

        }
    }
}
