/*
 * Pages through messages by sending pageSize and orderId in the query string. GetMyMessageData
 * returns that page's entries along with the total count and page count. Each DataBean is one
 * message: the author nick and content, the content it refers to in RefBean, and a target
 * described by targetType and targetData.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetMyMessage extends BaseRequestData {

    /**
     * Defaults to 10 entries per page.
     */
    public int pageSize = 10;
    //分页后 下一页用的order id
    public long orderId;

    @Override
    public Class<?> getResponseDataClass() {
        return GetMyMessageData.class;
    }

    @Override
    public String getStringParams() {
        // With the defaults and orderId 0 this gives "?pageSize=10&orderId=0"; orderId has to be
        // set before the next page is asked for.
        return "?pageSize=" + pageSize + "&orderId=" + orderId;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    public static class GetMyMessageData extends BaseResponseData {
        public int count;
        /**
         * Entries of the current page, in the order received.
         */
        public ArrayList<DataBean> data;
        public int pageCount;

        public static class DataBean {

            public RefBean ref;
            public long createTime;
            public String content;
            public String nick;
            public long id;
            public String targetType;
            public TargetDataBean targetData;

            public static class TargetDataBean {
                public String targetData;
            }

            public static class RefBean {
                public String content;
                public long createTime;
            }
        }
    }
}
