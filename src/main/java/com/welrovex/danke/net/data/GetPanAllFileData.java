/*
 * Lists the contents of one folder by id, plus an onlyDir flag that is sent as 0 by default. The
 * response gives a list of NavBean entries for navigation and a list of PanListBean items. Each
 * item may carry a MediaBean, and it also has a local checked flag.
 */
package com.welrovex.danke.net.data;

import com.alibaba.fastjson.annotation.JSONField;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

public class GetPanAllFileData extends BaseRequestData {
    public long id;
    public int onlyDir = 0;

    @Override
    public String getStringParams() {
        // With id 12 and the default flag this gives "?id=12&onlyDir=0".
        return "?id=" + id + "&onlyDir=" + onlyDir;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return PanAllFileDataResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    public static class PanAllFileDataResponse extends BaseResponseData {
        /**
         * Navigation entries, each holding an id and a name, kept in the order received.
         */
        public ArrayList<NavBean> nav;


        public static class NavBean extends BaseResponseData {
            public long id;
            public String name;
        }

        public ArrayList<PanListBean> list;

        public static class PanListBean extends BaseResponseData {
            public long id;
            public String name;
            public String fileType;
            public long uploadedTime;
            public String type;
            public long size;
            public long dirId;

            public static class MediaBean extends BaseResponseData {
                public String mediaId;
                public String mediaUrl;
            }

            /**
             * The media id and URL, nested in MediaBean.
             */
            public MediaBean media;

            /**
             * Excluded from fastjson serialization, so this selection flag is not written out when
             * the item is serialized.
             */
            @JSONField(serialize = false)
            public boolean isChecked;

        }
    }
}
