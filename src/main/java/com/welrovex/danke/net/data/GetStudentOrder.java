/*
 * Requests one page of a student's orders and reads the reply into GetStudentOrderData: the total
 * count, the page count and the order rows of that page. Paging is chosen by pageSize, which is 10
 * unless changed, and by pageNo.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetStudentOrder extends BaseRequestData {
    public int pageSize=10;
    /**
     * Defaults to 0 when not set. The value is sent as is, with no check against pageCount.
     */
    public int pageNo;
    @Override
    public Class<?> getResponseDataClass() {
        return GetStudentOrderData.class;
    }
    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        return "?pageSize="+pageSize+"&pageNo="+pageNo;
    }

    public static class GetStudentOrderData extends BaseResponseData {

        public int count;
        public int pageCount;
        public ArrayList<DataBean> data;

        public static class DataBean {

            public long orderId;
            public String title;
            public long targetId;
            public String targetName;
            public String targetType;
            public String orderType;
            public double amount;
            public long payTime;
        }
    }
}
